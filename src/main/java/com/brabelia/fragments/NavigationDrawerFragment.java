/*
 * Builds the side menu and reports each chosen position to the host activity. The six fixed
 * options fill positions 0 to 5. agregarOpcionGraficos and agregarOpcionSalida append positions 6
 * and 7, and eliminarOpcion drops one, all through the same adapter. onAttach must run before
 * setUp, because setUp's first selection reaches the activity only through mCallbacks. setUp must
 * also have run before a click can close the drawer.
 */
package com.brabelia.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.brabelia.R;
import com.brabelia.dto.DtoItem;

import java.util.ArrayList;

/**
 * Menú lateral (drawer) con las opciones de la aplicación. Las opciones Graficos (6) y Salir (7)
 * sólo se muestran con un usuario logeado.
 */
public class NavigationDrawerFragment extends Fragment {

    private static final String LOG_TAG = NavigationDrawerFragment.class.getSimpleName();
    private static final int OPCION_GRAFICOS = 6;
    private static final int OPCION_SALIDA = 7;

    /**
     * Contrato que implementa la actividad que contiene el drawer.
     */
    public static interface NavigationDrawerCallbacks {
        /**
         * Receives the clicked list position; setUp also sends -1 through here.
         */
        void onNavigationDrawerItemSelected(int position);
    }

    /**
     * Set from the host in onAttach and cleared in onDetach, so a selection made while detached
     * notifies no one.
     */
    private NavigationDrawerCallbacks mCallbacks;
    private DrawerLayout mDrawerLayout;
    private View mFragmentContainerView;
    /**
     * Kept as a field so the add and remove methods can change the rows after the view is built.
     */
    private ArrayAdapter<DtoItem> adaptadorOpciones;

    public NavigationDrawerFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout's root is the ListView itself, and onCreateView returns that same view.
        ListView mDrawerListView = (ListView) inflater.inflate(R.layout.fragment_navigation_drawer, container, false);

        ArrayList<DtoItem> opciones = new ArrayList<DtoItem>();
        opciones.add(new DtoItem(R.drawable.icon_action_bar, getString(R.string.resultados)));
        opciones.add(new DtoItem(R.drawable.tag, getString(R.string.opcion_indicaciones)));
        opciones.add(new DtoItem(R.drawable.tag, getString(R.string.opcion_preparacion)));
        opciones.add(new DtoItem(R.drawable.centro_1, getString(R.string.opcion_laboratorios)));
        opciones.add(new DtoItem(R.drawable.filter, getString(R.string.opcion_novedades)));
        opciones.add(new DtoItem(R.drawable.icon, getString(R.string.opcion_sugerencias)));

        adaptadorOpciones = new ArrayAdapter<DtoItem>(getActivity(), R.layout.listview_opcion_row, opciones) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Reuses the recycled row when the list hands one back, and inflates a new one
                // only otherwise.
                View rowView = convertView != null ? convertView
                        : getActivity().getLayoutInflater().inflate(R.layout.listview_opcion_row, parent, false);
                DtoItem item = getItem(position);
                ((ImageView) rowView.findViewById(R.id.icono_opcion)).setImageResource(item.icono);
                ((TextView) rowView.findViewById(R.id.texto_opcion)).setText(item.label);
                return rowView;
            }
        };
        mDrawerListView.setAdapter(adaptadorOpciones);
        mDrawerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectItem(position);
            }
        });

        // Con un usuario ya logeado se muestran Graficos y Salir desde el inicio
        if (getActivity().getSharedPreferences("datosLogin", Activity.MODE_PRIVATE).getBoolean("estaLogeado", false)) {
            // Order matters here: Salida is appended only once Graficos has made the count 7.
            agregarOpcionGraficos();
            agregarOpcionSalida();
        }
        return mDrawerListView;
    }

    public void setUp(int fragmentId, DrawerLayout drawerLayout) {
        mFragmentContainerView = getActivity().findViewById(fragmentId);
        mDrawerLayout = drawerLayout;

        // Al inicio no hay opción elegida: la posición -1 lleva a la pantalla de inicio
        selectItem(-1);
    }

    /**
     * The drawer closes without animation before the host is told. Each of the two steps is
     * skipped while its reference is still unset.
     */
    private void selectItem(int position) {
        Log.i(LOG_TAG, "Opcion elegida: " + position);
        if (mDrawerLayout != null) {
            mDrawerLayout.closeDrawer(mFragmentContainerView, false);
        }
        if (mCallbacks != null) {
            mCallbacks.onNavigationDrawerItemSelected(position);
        }
    }

    // Cada opción se agrega una sola vez, en su posición, por más que el login se repita
    public void agregarOpcionGraficos() {
        // Appends only when exactly the six fixed options are present. A second call, or a call
        // with Salida already there, does nothing.
        if (adaptadorOpciones.getCount() == OPCION_GRAFICOS) {
            adaptadorOpciones.add(new DtoItem(R.drawable.chart, getString(R.string.graficos)));
        }
    }

    public void agregarOpcionSalida() {
        // Requires exactly seven rows, so Salir is never added unless Graficos is already at
        // position 6.
        if (adaptadorOpciones.getCount() == OPCION_SALIDA) {
            adaptadorOpciones.add(new DtoItem(R.drawable.icon_action_bar, getString(R.string.boton_salir)));
        }
    }

    public void eliminarOpcion(int position) {
        if (position < adaptadorOpciones.getCount()) {
            adaptadorOpciones.remove(adaptadorOpciones.getItem(position));
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host that does not implement the interface fails here, with a message naming it,
            // instead of at its first selection.
            mCallbacks = (NavigationDrawerCallbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement NavigationDrawerCallbacks");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallbacks = null;
    }
}
