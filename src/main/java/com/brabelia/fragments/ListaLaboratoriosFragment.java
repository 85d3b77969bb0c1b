/*
 * Shows a list of centros ordered by distance from the device when a location is known, and opens
 * a detail screen for the tapped one. onCreateView inflates the list and gets the location helper.
 * It then either restores the Vector saved in the bundle or asks Conexion for the list, with this
 * fragment as the ProcesarDatos callback. procesar fills the list; anular swaps the screen for
 * ServicioNoDisponibleFragment. procesar keeps both the Vector and an array copy, and the array is
 * sorted by ordenarCentrosPorProximidad before it goes to the adapter. The host activity must
 * implement OnFragmentInteractionListener, which receives the LaboratorioFragment built on a tap.
 */
package com.brabelia.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.brabelia.R;
import com.brabelia.adapter.CentroAdapter;
import com.brabelia.dto.DtoCentro;
import com.brabelia.utils.Conexion;
import com.brabelia.utils.CurrentLocation;
import com.brabelia.utils.DistanciaComparator;
import com.brabelia.utils.ProcesarDatos;

import java.util.Arrays;
import java.util.Vector;

public class ListaLaboratoriosFragment extends BaseFragment implements ProcesarDatos{

    private static final String LOG_TAG = ListaLaboratoriosFragment.class.getSimpleName();


    private OnFragmentInteractionListener mListener;
    public static int MY_ACCESS_FINE_LOCATION = 1;

    /**
     * Shared between the restore path in onCreateView, procesar and onSaveInstanceState, which
     * writes it under the key "list".
     */
    private Vector<Object> listaCentros;
    private CurrentLocation gps;
    private ListView listLaboratoriosView;
    /**
     * Stays null until procesar runs for the first time, so onCreateView can tell whether a list
     * has already been received.
     */
    private DtoCentro[] listaCentrosArray;

    private static ListaLaboratoriosFragment instance;

    public static ListaLaboratoriosFragment newInstance() {
        ListaLaboratoriosFragment fragment = new ListaLaboratoriosFragment();
        return fragment;
    }

    public ListaLaboratoriosFragment() {
        // Required empty public constructor
    }


    @Override
    public void onCreate(Bundle savedInstanceState){
        Log.i(LOG_TAG, "onCreate");
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState){
        super.onSaveInstanceState(outState); //Puts the listaCentros to the bundle, so that the Fragment can be destroyed and recreated.
        // The key must match the one read in onCreateView. If no list has arrived yet, null is
        // stored, the restore branch is skipped and a new request is made.
        outState.putSerializable("list", listaCentros);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        Log.i(LOG_TAG,"onCreateView");
        // Inflate the layout for this fragment

        View view = inflater.inflate(R.layout.fragment_lista_laboratorios, container, false);

        listLaboratoriosView = (ListView) view.findViewById(R.id.listViewCentros);

        try{
            // If getInstance throws, gps stays null. The list is then still shown, with the plain
            // "centros" heading and every distancia set to 0.
            gps = CurrentLocation.getInstance(getActivity());
        }catch (Exception e){
            e.printStackTrace();
        }

        // A saved list takes precedence. A new request goes out only when no array has been built
        // yet; otherwise the list already received is shown again.
        if(savedInstanceState != null && savedInstanceState.getSerializable("list") != null){
            listaCentros = (Vector<Object>)savedInstanceState.getSerializable("list");
            procesar(listaCentros);
        }
        else if(listaCentrosArray == null){
            Conexion conexion = new Conexion(getActivity());
            // The result comes back through procesar, or through anular on failure.
            conexion.obtenerListaCentros(this);
        }
        else {
            // Reached when the view is rebuilt on the same fragment instance, so the fields still
            // hold the earlier list.
            procesar(listaCentros);
        }

        return view;

    }

    @Override
    public void anular(String error) {

        // The whole container is replaced, so this list is no longer on screen after an error.
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

        ServicioNoDisponibleFragment servicioNoDisponibleFragment = ServicioNoDisponibleFragment.newInstance(error);

        fragmentManager.beginTransaction()
                .replace(R.id.container, servicioNoDisponibleFragment)
                .commit();

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        Log.i(LOG_TAG, "Volvio del Mensaje de Error");
        // Request and result codes are ignored; any result returns to the previous screen.
        getActivity().onBackPressed();
    }


    @Override
    public void procesar(Vector<Object> datos, Boolean aceptoTerminos, Boolean cambioClave,
                         String terminos) {

        // The terms and password flags do not apply to this list, so only the data is used.
        procesar(datos);

    }

     @Override
     public void procesar(Vector<Object> listaCentros){


        this.listaCentros = listaCentros;

        // The typed array needs every element to be a DtoCentro; any other type makes toArray
        // throw ArrayStoreException.
        listaCentrosArray = this.listaCentros
                .toArray(new DtoCentro[listaCentros.size()]);

         CentroAdapter adapter = new CentroAdapter(
                                getActivity(),ordenarCentrosPorProximidad(listaCentrosArray));

        listLaboratoriosView.setAdapter(adapter);

        listLaboratoriosView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // The item is read from the adapter, so the position refers to the sorted order on
                // screen, not to listaCentros.
                DtoCentro centro = (DtoCentro) parent.getAdapter().getItem(position);
                if (mListener != null) {
                    // gps is passed as it is and may be null if the location helper failed.
                    mListener.onFragmentInteraction(LaboratorioFragment.newInstance(centro,gps));
                }
            }
        });

    }


    /**
     * Sets each centro's distancia and sorts the array in place, returning that same array. The
     * heading is looked up beside the list, so this also works from onCreateView, before getView()
     * is set.
     */
    private DtoCentro[] ordenarCentrosPorProximidad(DtoCentro[] centros){


        boolean gpsActivo = false;

        // When the list has no parent yet, no distances are set and the array is returned in its
        // received order.
        View vista = (View) listLaboratoriosView.getParent();
        if(vista != null){
            TextView textoBarra = (TextView) vista.findViewById(R.id.textoBarraListaCentros);
            // A location counts as available only when the helper exists and getLocation returns
            // non-null; this also picks the heading text.
            if(this.gps != null && this.gps.getLocation() != null){
                gpsActivo = true;
                textoBarra.setText(getString(R.string.laboratorios_por_cercania));
            }
            else
                textoBarra.setText(getString(R.string.centros));

            // Without a location every centro gets distancia 0. For example, with no fix, three
            // centros all get 0 before the sort.
            for(int x = 0; centros!=null && x < centros.length; x++){
                DtoCentro c = centros[x];
                double distancia = 0;
                if(gpsActivo)
                    distancia = gps.distanciaACentro(c);
                c.setDistancia(distancia);
            }

            Arrays.sort(centros, new DistanciaComparator());

        }

        return centros;
    }



    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Fails early if the host activity cannot receive the detail fragment, rather than
            // failing later on a tap.
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that a tap arriving after detach does nothing instead of reaching the old
        // activity.
        mListener = null;
    }


}
