/*
 * Shows the patient list passed in through the arguments, filters it by the search box, and on a
 * tap requests that patient's available graphs using the stored login, then shows them in a
 * dialog. newInstance stores the Vector under "pacientes", and onCreateView reads it back and
 * binds it to an ArrayAdapter that the TextWatcher filters. A tap calls mostrarVentanaGraficos,
 * which reads the credentials from the "datosLogin" preferences and passes an anonymous
 * ProcesarDatos to Conexion. That callback builds the dialog on success and shows
 * ServicioNoDisponibleFragment on error. Picking a graph replaces the container with
 * GraficosFragment.
 */
package com.brabelia.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.brabelia.R;
import com.brabelia.dto.DtoGraficoDeterminacion;
import com.brabelia.dto.DtoPaciente;
import com.brabelia.utils.Conexion;
import com.brabelia.utils.ProcesarDatos;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class ListaPacientesFragment extends BaseFragment implements ProcesarDatos {

    private static final String LOG_TAG = ListaPacientesFragment.class.getSimpleName();

    private OnFragmentInteractionListener mListener;

    /**
     * Filled only from the "pacientes" argument in onCreateView; the same Vector backs the
     * adapter.
     */
    private Vector<DtoPaciente> listaPacientes;
    private ListView listViewPacientes;
    /**
     * Kept as a field so the TextWatcher can reach its filter on every keystroke.
     */
    private ArrayAdapter<DtoPaciente> adapter;
    private EditText inputSearch;

    private static ListaPacientesFragment instance;


    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param listaPacientes
     * @return A new instance of fragment ListaPacientesFragment.
     */
    public static ListaPacientesFragment newInstance(Vector<DtoPaciente> listaPacientes) {
        ListaPacientesFragment fragment = new ListaPacientesFragment();

        Bundle args = new Bundle();
        // The Vector is stored as a single Serializable value, so its patients must be
        // serializable when the arguments bundle is written.
        args.putSerializable("pacientes", listaPacientes);
        fragment.setArguments(args);

        return fragment;
    }
    public ListaPacientesFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        Log.i(LOG_TAG, "onCreate");
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState){
        super.onSaveInstanceState(outState); //Puts the listaPacientes to the bundle, so that the Fragment can be destroyed and recreated.
        outState.putSerializable("list", listaPacientes);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_lista_pacientes, container, false);

        // Arguments are always set by newInstance. The search box and the adapter are set up only
        // when a list is present.
        listViewPacientes = (ListView) view.findViewById(R.id.listViewPacientes);
        // With no list in the arguments, the search box stays unbound and the list stays empty,
        // but the click listener below is still set.
        if(getArguments().get("pacientes") != null) {

            listaPacientes = (Vector<DtoPaciente>)getArguments().get("pacientes");

            inputSearch = (EditText) view.findViewById(R.id.inputSearch);

            // Each patient is shown by its toString. The adapter's filter matches the typed text,
            // ignoring case, against the start of that text or the start of any word in it.
            adapter = new ArrayAdapter<DtoPaciente>(getActivity(), android.R.layout.simple_list_item_1, listaPacientes);

            listViewPacientes.setAdapter(adapter);

            inputSearch.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence cs, int arg1, int arg2, int arg3) {
                    // Filtering runs on every change and replaces the visible items; clearing the
                    // box shows the full list again.
                    adapter.getFilter().filter(cs);
                }

                @Override
                public void beforeTextChanged(CharSequence arg0, int arg1,
                                              int arg2, int arg3) {

                }

                @Override
                public void afterTextChanged(Editable arg0) {
                }
            });

        }

        listViewPacientes.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {

                // Read from the adapter rather than from listaPacientes, so the position refers to
                // the filtered rows.
                DtoPaciente paciente = (DtoPaciente) parent.getAdapter().getItem(position);

                // The listener is only checked as a sign that the fragment is attached; it is not
                // called here.
                if (mListener != null) {
                    mostrarVentanaGraficos(paciente);
                }
            }
        });

        return view;
    }

    private void mostrarVentanaGraficos(final DtoPaciente paciente){

        Conexion conexion = new Conexion(getActivity());

        // MODE_PRIVATE keeps the file to the app. Graphs are requested only when estaLogeado is stored as
        // true; otherwise only a toast is shown.
        SharedPreferences settings = getActivity().getSharedPreferences("datosLogin", Context.MODE_PRIVATE);
        // A missing key counts as not logged in, so nothing is requested.
        boolean estaLogeado = settings.getBoolean("estaLogeado", false);
        if(estaLogeado){

            // Missing values fall back to empty strings and are sent to the server as they are.
            String tipoMat = settings.getString("tipoDocMatLogeado", "");
            String numMat = settings.getString("usuarioLogeado", "");
            String clave = settings.getString("claveLogeado", "");
            String tipoUsuario = settings.getString("tipoUsuarioLogeado", "");
            String provincia = settings.getString("provinciaLogeado", "");

            ProcesarDatos procesador = new ProcesarDatos() {
                @Override
                public void procesar(Vector<Object> datos, Boolean aceptoTerminos, Boolean cambioClave, String terminos) {
                    // The extra flags are not used for graphs; only the data goes on.
                    procesar(datos);
                }

                @Override
                public void procesar(final Vector<Object> datos) {

                    final List<DtoGraficoDeterminacion> listaDeterminaciones = new ArrayList<>();

                    for(Object d : datos){
                        // Every item must be a DtoGraficoDeterminacion, or the cast throws
                        // ClassCastException.
                        DtoGraficoDeterminacion grafico = (DtoGraficoDeterminacion) d;
                        listaDeterminaciones.add(grafico);
                    }


                    final Dialog dialog = new Dialog(getActivity());

                    dialog.setContentView(R.layout.custom_dialog_resultados);
                    dialog.setTitle(getString(R.string.graficos));

                    // The window is sized to its content instead of the default dialog size.
                    dialog.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                    LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(getActivity().LAYOUT_INFLATER_SERVICE);
                    View v = inflater.inflate(R.layout.lista_graficos_disponibles, null, false);

                    // This replaces the layout set just above, so the ListView has to be looked up
                    // in this inflated view.
                    dialog.setContentView(v);

                    dialog.setCancelable(true);


                    ListView listaGraficos = (ListView) dialog.findViewById(R.id.listview);

                    listaGraficos.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                        @Override
                        public void onItemClick(AdapterView<?> parent, View view,
                                                int position, long id) {

                            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                            // The position indexes listaDeterminaciones directly, because the
                            // dialog's adapter shows that same list with no filter. The chosen
                            // graph, the whole list and the patient's historia clinica all go to
                            // the new fragment.
                            GraficosFragment graficosFragment = GraficosFragment.newInstance(listaDeterminaciones.get(position),listaDeterminaciones, paciente.getHistoriaClinica());
                            fragmentManager.beginTransaction()
                                    .replace(R.id.container, graficosFragment)
                                    .commit();

                            // The dialog is closed after the transaction so it does not stay over
                            // the graphs screen.
                            dialog.cancel();
                        }
                    });



                    // Each graph is shown by its toString, in the order the server returned them.
                    listaGraficos.setAdapter(new ArrayAdapter(getActivity(), android.R.layout.simple_list_item_1, listaDeterminaciones));

                    dialog.show();
                }

                @Override
                public void anular(String error) {

                    Log.e(LOG_TAG, "Error al Pedir Graficos Disponibles: " + error);
                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

                    ServicioNoDisponibleFragment servicioNoDisponibleFragment = ServicioNoDisponibleFragment.newInstance(error);

                    fragmentManager.beginTransaction()
                            .replace(R.id.container, servicioNoDisponibleFragment)
                            .commit();
                }
            };

            // The arguments go in the order tipoUsuario, tipoMat, numMat, clave, historia clinica,
            // provincia; the result reaches the procesador above.
            conexion.obtenerGraficosPacienteMedico(procesador, tipoUsuario, tipoMat, numMat, clave, paciente.getHistoriaClinica(), provincia);

        }
        else{
            // Reached when no login is stored; no request is made.
            Toast.makeText(getActivity(), getString(R.string.error) + ": " + getString(R.string.ERROR_NO_USER_STORED), Toast.LENGTH_LONG).show();
        }
    }



    @Override
    public void anular(String error) {

        // Shared error path: the screen is replaced with the service error view that shows the
        // message.
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

        ServicioNoDisponibleFragment servicioNoDisponibleFragment = ServicioNoDisponibleFragment.newInstance(error);

        fragmentManager.beginTransaction()
                .replace(R.id.container, servicioNoDisponibleFragment)
                .commit();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        Log.i(LOG_TAG, "Volvio del Mensaje de Error");
        // Any result, whatever its codes, returns to the previous screen.
        getActivity().onBackPressed();
    }

    @Override
    public void procesar(Vector<Object> datos, Boolean aceptoTerminos, Boolean cambioClave,
                         String terminos) {

        // Only the data is passed on; the terms and password flags are not used here.
        procesar(datos);

    }

    @Override
    public void procesar(Vector<Object> listaPacientes){

        // Replaces the listener set in onCreateView. From then on, a tap shows a toast with the
        // patient's name instead of requesting graphs.
        listViewPacientes.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {

                DtoPaciente paciente = (DtoPaciente) parent.getAdapter().getItem(position);

                if (mListener != null) {
                    Toast.makeText(getActivity(), getString(R.string.paciente) + ": " + paciente.getNombre(), Toast.LENGTH_LONG).show();
                }
            }
        });

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The cast fails early if the host activity does not implement the interface.
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that taps after detach skip both the graph request and the toast.
        mListener = null;
    }
}
