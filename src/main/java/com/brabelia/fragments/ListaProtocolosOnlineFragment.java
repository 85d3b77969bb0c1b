/*
 * Shows a list of protocols passed in as arguments, where each row has a swipe-left menu. Tapping
 * a row opens its menu, and choosing a menu item on an available protocol starts a DownloadPDFTask
 * with mode 1, 2 or 3 on a URL built by Conexion. onCreateView copies the role and credential
 * arguments into the fields inherited from MenuBusquedasFragment. The inherited options menu and
 * its searches then use those same values. Create it through newInstance, because onCreateView
 * reads getArguments() without checking it for null.
 */
package com.brabelia.fragments;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.brabelia.R;
import com.brabelia.adapter.ProtocoloOnlineAdapter;
import com.brabelia.dto.DtoProtocolo;
import com.brabelia.tareas.DownloadPDFTask;
import com.brabelia.utils.Conexion;

import java.util.Vector;

public class ListaProtocolosOnlineFragment extends MenuBusquedasFragment {

    private static final String LOG_TAG = ListaProtocolosOnlineFragment.class.getSimpleName();

    /**
     * Reassigned to the current fragment each time onCreateView runs.
     */
    private static ListaProtocolosOnlineFragment instance;

    private OnFragmentInteractionListener mListener;
    private SwipeMenuListView mListView;


    /**
     * Packs the list and credentials into the arguments Bundle. The same value is stored under
     * both "tipoDocMat" and "tipoDoc", but onCreateView reads only "tipoDocMat". Every element of
     * listaProtocolos must be a DtoProtocolo, or the toArray call in onCreateView fails with an
     * ArrayStoreException.
     */
    public static ListaProtocolosOnlineFragment newInstance(Vector<Object> listaProtocolos,
                                                            String tipoUsuario,
                                                            String tipoDocMat,
                                                            String usuario,
                                                            String clave) {
        ListaProtocolosOnlineFragment fragment = new ListaProtocolosOnlineFragment();
        Bundle args = new Bundle();
        args.putSerializable("protocolos", listaProtocolos);
        args.putString("rol", tipoUsuario);
        args.putString("tipoDocMat", tipoDocMat);
        args.putString("tipoDoc", tipoDocMat);
        args.putString("usuario", usuario);
        args.putString("clave", clave);

        fragment.setArguments(args);

        return fragment;
    }

    public ListaProtocolosOnlineFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_lista_protocolos_online, container, false);

        Conexion c = new Conexion(getActivity());

        Vector<DtoProtocolo> listaProtocolos = new Vector<DtoProtocolo>();

        // Each argument is copied only when present. A missing list leaves the empty vector, so
        // the screen shows no rows. A missing string leaves the inherited field at its earlier
        // value, which is null on a new fragment.
        if (getArguments().get("protocolos") != null) {
            listaProtocolos = (Vector<DtoProtocolo>) getArguments().get("protocolos");
        }

        if (getArguments().get("rol") != null) {
            rol = (String) getArguments().get("rol");
        }
        if (getArguments().get("tipoDocMat") != null) {
            tipoDocMat = (String) getArguments().get("tipoDocMat");
        }
        if (getArguments().get("usuario") != null) {
            usuario = (String) getArguments().get("usuario");
        }
        if (getArguments().get("clave") != null) {
            clave = (String) getArguments().get("clave");
        }

        instance =  this;

        // The adapter works on an array copy sized from the vector, so later changes to the vector
        // do not reach the list.
        final DtoProtocolo[] arrayProtocolos = listaProtocolos.toArray(new DtoProtocolo[listaProtocolos.size()]);
        final ProtocoloOnlineAdapter adapter = new ProtocoloOnlineAdapter(getActivity(), arrayProtocolos,
                rol, tipoDocMat, usuario, clave);

        mListView = (SwipeMenuListView)view.findViewById(R.id.listViewProtocolosOnline);


        mListView.setAdapter(adapter);


        // Rows can be swiped only to the left, which reveals the menu on the right side.
        mListView.setSwipeDirection(SwipeMenuListView.DIRECTION_LEFT);

// step 1. create a MenuCreator
        SwipeMenuCreator creator = new SwipeMenuCreator() {

            @Override
            public void create(SwipeMenu menu) {
                // Each menu button is 60dp wide, converted to pixels for this screen; for example,
                // a density of 2.0 gives 120 px.
                int width_in_px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, getResources().getDisplayMetrics());

                // The adapter decides the view type of each row. Type 0 gets three buttons whose
                // indexes are 0 "Ver", 1 "Enviar" and 2 "Descargar". Type 1 gets only "En
                // Proceso". Any other type gets an empty menu.
                switch (menu.getViewType()) {
                    case 0:
                        SwipeMenuItem item1 = new SwipeMenuItem(getActivity());
                        item1.setBackground(new ColorDrawable(Color.rgb(0, 51, 26)));
                        item1.setWidth(width_in_px);
                        item1.setTitle("Ver");
                        item1.setTitleSize(13);
                        item1.setTitleColor(Color.WHITE);
                        menu.addMenuItem(item1);

                        SwipeMenuItem item2 = new SwipeMenuItem(getActivity());
                        item2.setBackground(new ColorDrawable(Color.rgb(0, 112, 112)));
                        item2.setWidth(width_in_px);
                        item2.setTitle("Enviar");
                        item2.setTitleSize(13);
                        item2.setTitleColor(Color.WHITE);
                        menu.addMenuItem(item2);

                        SwipeMenuItem item3 = new SwipeMenuItem(getActivity());
                        item3.setBackground(new ColorDrawable(Color.rgb(0, 173, 173)));
                        item3.setWidth(width_in_px);
                        item3.setTitle("Descargar");
                        item3.setTitleSize(13);
                        item3.setTitleColor(Color.WHITE);
                        menu.addMenuItem(item3);

                        break;
                    // A single item, so its click arrives as index 0.
                    case 1:
                        SwipeMenuItem item4 = new SwipeMenuItem(getActivity());
                        item4.setBackground(new ColorDrawable(Color.rgb(0xff, 0xe6, 0)));
                        item4.setWidth(width_in_px);
                        item4.setTitle("En Proceso");
                        item4.setTitleSize(13);
                        item4.setTitleColor(Color.WHITE);
                        menu.addMenuItem(item4);
                        break;
                    default:
                        break;
                }
            }
        };

// set creator
        mListView.setMenuCreator(creator);


        // A plain tap opens the swipe menu with an animation instead of acting directly, so every
        // action goes through onMenuItemClick.
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mListView.smoothOpenMenu(position);
            }
        });

// step 2. listener item click event
        mListView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
                Conexion c;
                String link;

                DtoProtocolo itemElegido = adapter.getItem(position);

                // Clicks on protocols that are not available do nothing, whichever button was
                // pressed.
                if(itemElegido.isDisponible())
                {
                    c = new Conexion(view.getContext());

                    // The URL is rebuilt on every click from the item's origin, protocol number
                    // and send number plus the current role and credentials.
                    link = c.getUrlProtocolo(itemElegido.getOrigen(), itemElegido.getProtocolo(),
                            itemElegido.getNroEnvio(), rol, tipoDocMat, usuario, clave);

                    // The button index maps to the task mode: 0 gives 1, 1 gives 2 and 2 gives 3,
                    // matching the order in which the type-0 buttons were added. Any other index
                    // starts no task.
                    switch (index) {
                        case 0:
                            DownloadPDFTask tareaPdf = new DownloadPDFTask(getActivity(), itemElegido, 1);
                            tareaPdf.execute(link);
                            break;
                        case 1:
                            tareaPdf = new DownloadPDFTask(getActivity(), itemElegido, 2);
                            tareaPdf.execute(link);
                            break;
                        case 2:
                            tareaPdf = new DownloadPDFTask(getActivity(), itemElegido, 3);
                            tareaPdf.execute(link);
                            break;
                    }
                }
                // Returning false lets SwipeMenuListView close the menu after the click.
                return false;
            }
        });


        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity must implement OnFragmentInteractionListener; otherwise attaching
            // fails with a ClassCastException naming the activity.
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

}
