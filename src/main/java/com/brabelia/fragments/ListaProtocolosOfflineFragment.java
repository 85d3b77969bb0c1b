/*
 * Lists saved protocolos whose PDF is still on external storage, and gives each row a swipe menu
 * to view, send or delete it. onCreateView reads the saved rows from ProtocolosDataSource and
 * keeps those whose file, named from origen, protocolo and nroEnvio, exists in the Hidalgo folder.
 * If none remain, an alert leads back to InicioFragment. Each menu action starts an OfflinePDFTask
 * with this fragment, the chosen protocolo and an action code. actualizarListaProtocolos reloads
 * every saved row, without the file check, and sets a new adapter on the same list view.
 */
package com.brabelia.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.brabelia.R;
import com.brabelia.adapter.ProtocoloOfflineAdapter;
import com.brabelia.dto.DtoProtocolo;
import com.brabelia.sqlite.ProtocolosDataSource;
import com.brabelia.tareas.OfflinePDFTask;

import java.io.File;
import java.util.ArrayList;

public class ListaProtocolosOfflineFragment extends BaseFragment {

    private static final String LOG_TAG = ListaProtocolosOfflineFragment.class.getSimpleName();

    private OnFragmentInteractionListener mListener;

    /**
     * Action codes passed to OfflinePDFTask, which decides what each one does.
     */
    private static int VER_PDF = 1;
    private static int ENVIAR_PDF = 2;
    private static int BORRAR_PDF = 3;
    private SwipeMenuListView mListView;
    /**
     * Set only by actualizarListaProtocolos; onCreateView works on a local list with the same
     * name.
     */
    private ArrayList<DtoProtocolo> listaProtocolos;

    private static ListaProtocolosOfflineFragment instance;


    public static ListaProtocolosOfflineFragment newInstance(){
        ListaProtocolosOfflineFragment fragment = new ListaProtocolosOfflineFragment();
        return fragment;
    }
    public ListaProtocolosOfflineFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        View view = inflater.inflate(R.layout.fragment_lista_protocolos_offline, container, false);

        ProtocolosDataSource datasource = new ProtocolosDataSource(getActivity());
        // The source is opened before the query and closed right after it, once the rows are in
        // listaParcial.
        datasource.open();

        ArrayList<DtoProtocolo> listaProtocolos = new ArrayList<DtoProtocolo>();

        ArrayList<DtoProtocolo> listaParcial = datasource.getProtocolosGuardados();

        datasource.close();

        // Solo se listan los protocolos cuyo PDF sigue guardado en el dispositivo
        for(DtoProtocolo protocolo : listaParcial){
            // For example, origen "A", protocolo 123 and nroEnvio 2 give the name "A-123-2.pdf".
            String archivoGuardado = protocolo.getOrigen().toString() + "-" + protocolo.getProtocolo() + "-" + protocolo.getNroEnvio() + ".pdf";
            File dir = new File(Environment.getExternalStorageDirectory().getPath() + "/Hidalgo");
            File archivo = new File(dir, archivoGuardado);
            // Rows whose file is missing are left out of the list but stay in the data source.
            if(archivo.exists())
                listaProtocolos.add(protocolo);
        }

        instance = this;

        // The empty list is still bound below, so the screen behind the alert shows no rows.
        if(listaProtocolos.isEmpty()){
            AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
            alertDialog.setTitle(getString(R.string.atencion));
            alertDialog.setMessage(getString(R.string.no_posee_resultados));
            alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (mListener != null) {
                        // Goes back to the start screen only while attached; after detach the
                        // button just closes the alert.
                        mListener.onFragmentInteraction(InicioFragment.newInstance(1));
                    }
                }
            });
            alertDialog.show();
        }

        DtoProtocolo[] arrayProtocolos = listaProtocolos.toArray(new DtoProtocolo[listaProtocolos.size()]);

        // The adapter receives the fragment itself, not only the activity.
        final ProtocoloOfflineAdapter adapter = new ProtocoloOfflineAdapter(this, arrayProtocolos);

        mListView = (SwipeMenuListView) view.findViewById(R.id.listViewProtocolosOffline);
        mListView.setAdapter(adapter);
        // Rows open their menu with a leftward swipe.
        mListView.setSwipeDirection(SwipeMenuListView.DIRECTION_LEFT);
        // The library calls this for each row's menu. The three items are added in the order view,
        // send, delete, which gives them the indexes 0, 1 and 2 used by the switch below.
        SwipeMenuCreator creator = new SwipeMenuCreator() {

            @Override
            public void create(SwipeMenu menu) {

                // create "ver_pdf" item
                SwipeMenuItem item1 = new SwipeMenuItem(
                        getActivity());


                // 60 dp converted to pixels for the current screen; at a density of 2.0 this gives
                // 120 px.
                int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, getResources().getDisplayMetrics());
                // set item background
                item1.setBackground(new ColorDrawable(Color.rgb(0x00, 0x33, 0x1a)));
                // set item width
                item1.setWidth(px);
                item1.setTitle("Ver");
                item1.setTitleSize(13);
                item1.setTitleColor(Color.WHITE);
                // add to menu
                menu.addMenuItem(item1);

                // create "enviar_mail" item
                SwipeMenuItem item2 = new SwipeMenuItem(
                        getActivity());
                // set item background
                item2.setBackground(new ColorDrawable(Color.rgb(0x00, 0x70,
                        0x70)));
                // set item width
                item2.setWidth(px);
                item2.setTitle("Enviar");
                item2.setTitleSize(13);
                item2.setTitleColor(Color.WHITE);
                // add to menu
                menu.addMenuItem(item2);

                // create "borrar" item
                SwipeMenuItem item3 = new SwipeMenuItem(
                        getActivity());
                // set item background
                item3.setBackground(new ColorDrawable(Color.rgb(0x00, 0xAD,
                        0xAD)));
                // set item width
                item3.setWidth(px);
                item3.setTitle("Borrar");
                item3.setTitleSize(13);
                item3.setTitleColor(Color.WHITE);
                // add to menu
                menu.addMenuItem(item3);
            }
        };


        mListView.setMenuCreator(creator);


        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // A plain tap opens the row's menu instead of running an action, so every action
                // goes through the menu.
                mListView.smoothOpenMenu(position);
            }
        });


        /*Interfaz para detectar si el usuario selecciono para ver, enviar o borrar*/

        mListView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {

                // Read from the adapter on screen, so positions match the array shown.
                DtoProtocolo itemElegido = (DtoProtocolo) mListView.getAdapter().getItem(position);

                // The index follows the order in which the creator added the items, so adding or
                // reordering items there changes which case runs.
                switch (index) {
                    case 0: //Ver PDF
                        // The task gets this fragment through fragmento; the single empty string
                        // is its only execute argument.
                        OfflinePDFTask pdfVer = new OfflinePDFTask(fragmento, itemElegido, VER_PDF);
                        pdfVer.execute("");
                        break;
                    case 1: //Enviar Mail
                        OfflinePDFTask pdfEnviar = new OfflinePDFTask(fragmento, itemElegido, ENVIAR_PDF);
                        pdfEnviar.execute("");
                        break;
                    case 2: //Borrar
                        OfflinePDFTask pdfBorrar = new OfflinePDFTask(fragmento, itemElegido, BORRAR_PDF);
                        pdfBorrar.execute("");
                        break;
                }
                // false : close the menu; true : not close the menu
                return false;
            }

        });


        return view;
    }

    /**
     * A field initializer runs at construction, so fragmento is set before onCreateView uses it.
     */
    private ListaProtocolosOfflineFragment fragmento = this;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity must implement the interface, or attaching throws at once.
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the empty-list alert does nothing after detach.
        mListener = null;
    }

    public void actualizarListaProtocolos(){
        ProtocolosDataSource datasource = new ProtocolosDataSource(getActivity());
        datasource.open();
        // The rows are taken as stored, with no check that their PDF files still exist.
        listaProtocolos = datasource.getProtocolosGuardados();
        datasource.close();

        DtoProtocolo[] arrayProtocolos = listaProtocolos.toArray(new DtoProtocolo[listaProtocolos.size()]);

        // mListView must already be set by onCreateView, so this can only be called after the view
        // exists.
        mListView.setAdapter(new ProtocoloOfflineAdapter(this, arrayProtocolos));
    }

}
