/*
 * Provides the search options menu and the result handling shared by the protocol screens. Each
 * action replaces the content of R.id.container with another fragment. A menu choice either opens
 * a search fragment or asks Conexion for the unfiltered list, and results come back through
 * procesar or anular. The role, document type, user, key and province fields must be filled by a
 * subclass before the menu is built, because the menu items and every fragment created here read
 * them. ListaProtocolosOnlineFragment fills them from its arguments.
 */
package com.brabelia.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toast;

import com.brabelia.R;
import com.brabelia.utils.Conexion;
import com.brabelia.utils.ProcesarDatos;

import java.util.Vector;

public class MenuBusquedasFragment extends BaseFragment implements ProcesarDatos {

    private static final String LOG_TAG = MenuBusquedasFragment.class.getSimpleName();

    /**
     * Credentials and filters shared with subclasses and forwarded to each fragment or request
     * created here.
     */
    protected String rol;
    protected String tipoDocMat;
    protected String usuario;
    protected String clave;
    protected String provincia;

    protected MenuBusquedasFragment llamador;

    /**
     * Consecutive item ids starting at Menu.FIRST. onOptionsItemSelected uses them to pick the
     * action.
     */
    private static final int MNU_OPC_POR_PROTOCOLO = Menu.FIRST;
    private static final int MNU_OPC_POR_FECHA = Menu.FIRST + 1;
    private static final int MNU_OPC_POR_PACIENTE= Menu.FIRST + 2;
    private static final int MNU_OPC_TODOS= Menu.FIRST + 3;

    public MenuBusquedasFragment() {
    }

    @Override
    public void onActivityCreated(Bundle state) {
        super.onActivityCreated(state);
        // Without this call the fragment receives no options-menu callbacks.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.add(Menu.NONE, MNU_OPC_POR_PROTOCOLO, Menu.NONE, getString(R.string.menu_busqueda_protocolo))
                .setIcon(R.drawable.filter);
        menu.add(Menu.NONE, MNU_OPC_POR_FECHA, Menu.NONE, getString(R.string.menu_busqueda_fechas))
                .setIcon(R.drawable.filter);

        // The patient search appears only for roles "M" or "MO", compared case-insensitively. A
        // null role hides it.
        if((rol != null) && (rol.equalsIgnoreCase("M") || rol.equalsIgnoreCase("MO"))) {

            menu.add(Menu.NONE, MNU_OPC_POR_PACIENTE, Menu.NONE, getString(R.string.menu_busqueda_paciente))
                    .setIcon(R.drawable.chart);
        }

        menu.add(Menu.NONE, MNU_OPC_TODOS, Menu.NONE, getString(R.string.menu_busqueda_ultimos))
                .setIcon(R.drawable.tag);

        super.onCreateOptionsMenu(menu, inflater);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each branch replaces whatever fragment is currently in R.id.container.
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

        switch (item.getItemId()) {
            case MNU_OPC_POR_PROTOCOLO:
                BusquedaPorProtocoloFragment busquedaPorProtocolosFragment =
                        BusquedaPorProtocoloFragment.newInstance(rol, tipoDocMat, usuario, clave);
                fragmentManager.beginTransaction()
                        .replace(R.id.container, busquedaPorProtocolosFragment).commit();
                return true;

            case MNU_OPC_POR_FECHA:
                BusquedaPorFechasFragment busquedaPorFechasFragment =
                        BusquedaPorFechasFragment.newInstance(rol, tipoDocMat, usuario, clave, provincia);
                fragmentManager.beginTransaction()
                        .replace(R.id.container, busquedaPorFechasFragment).commit();
                return true;

            case MNU_OPC_POR_PACIENTE:
                BusquedaPorPacienteFragment busquedaPorPacienteFragment =
                        BusquedaPorPacienteFragment.newInstance(tipoDocMat, usuario, clave);
                fragmentManager.beginTransaction()
                        .replace(R.id.container, busquedaPorPacienteFragment).commit();
                return true;

            // Fetches the full protocol list again with no filter and shows the results through
            // the callback below.
            case MNU_OPC_TODOS:

                Conexion conexion = new Conexion(getActivity());

                // A dedicated callback is used here instead of this fragment. It handles errors
                // differently: a wrong key only shows a Toast and keeps the current screen. Its
                // procesar also opens the list without checking for null or empty data.
                ProcesarDatos procesarDatos = new ProcesarDatos() {

                    @Override
                    public void procesar(Vector<Object> datos, Boolean aceptoTerminos, Boolean cambioClave, String terminos) {
                        // The terms and key-change flags are ignored; only the data is used.
                        procesar(datos);
                    }

                    @Override
                    public void procesar(Vector<Object> datos) {


                        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                        ListaProtocolosOnlineFragment listaProtocolosOnlineFragment =
                                ListaProtocolosOnlineFragment.newInstance(datos, rol, tipoDocMat, usuario, clave);
                        fragmentManager.beginTransaction()
                                .replace(R.id.container, listaProtocolosOnlineFragment).commit();
                    }

                    @Override
                    public void anular(String error) {
                        String mensajeError = "Error al Quitar el filtro y traer protocolos: " + error;
                        Log.e(LOG_TAG, mensajeError);

                        // The error code is trimmed and compared case-insensitively, so "
                        // error_clave_incorrecta " also matches.
                        if(error.trim().equalsIgnoreCase("ERROR_CLAVE_INCORRECTA"))
                        {
                            Toast.makeText(getActivity(), getString(R.string.error) + ": " +
                                    getString(R.string.ERROR_CLAVE_INCORRECTA), Toast.LENGTH_LONG).show();
                        }
                        else
                        {
                            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

                            ServicioNoDisponibleFragment servicioNoDisponibleFragment =
                                    ServicioNoDisponibleFragment.newInstance(error);
                            fragmentManager.beginTransaction()
                                    .replace(R.id.container, servicioNoDisponibleFragment).commit();

                        }
                    }
                };

                // Role "P" uses the patient request, which takes no role or province. Roles "M"
                // and "MO" use the doctor request. Any other role sends no request.
                if (rol.equalsIgnoreCase("P")) {
                    conexion.obtenerProtocolosPaciente(procesarDatos, tipoDocMat, usuario, clave);

                } else if (rol.equalsIgnoreCase("M") || rol.equalsIgnoreCase("MO")) {
                    conexion.obtenerProtocolosMedico(procesarDatos, rol, tipoDocMat, usuario, clave, provincia);
                }

                // Unlike the other branches, this one does not return true and falls through to
                // the superclass result.
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows the error screen with a fixed message. procesar calls it when a response arrives as
     * null.
     */
    protected void servicioNoDisponible() {
        String mensajeError = "Error al procesar el mensaje de lista de resultados (null)";
        Log.e(LOG_TAG, mensajeError);

        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        ServicioNoDisponibleFragment servicioNoDisponibleFragment = ServicioNoDisponibleFragment.newInstance(mensajeError);
        fragmentManager.beginTransaction()
                .replace(R.id.container, servicioNoDisponibleFragment).commit();
    }

    /**
     * Callback entry point that ignores the terms and key-change flags and handles only the data.
     */
    public void procesar(Vector<Object> datos, Boolean aceptoTerminos, Boolean cambioClave, String terminos) {
        procesar(datos);
    }


    /**
     * Three outcomes: null data opens the error screen, an empty vector shows a short Toast and
     * keeps the current screen, and any rows replace the container with a new protocol list built
     * from the same credentials.
     */
    public void procesar(Vector<Object> datos) {

        if (datos == null) {
            servicioNoDisponible();
        } else {
            if (datos.size() > 0) {
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                ListaProtocolosOnlineFragment listaProtocolosOnlineFragment =
                        ListaProtocolosOnlineFragment.newInstance(datos, rol, tipoDocMat, usuario, clave);
                fragmentManager.beginTransaction()
                        .replace(R.id.container, listaProtocolosOnlineFragment).commit();
            } else {
                Toast.makeText(getActivity(), R.string.ningun_protocolo_ingreso, Toast.LENGTH_SHORT).show();
            }
        }
    }


    /**
     * Logs the error with a prefix but passes the raw error text to the error screen.
     */
    public void anular(String error) {
        String mensajeError = "Error al Quitar el filtro y traer protocolos: " + error;
        Log.e(LOG_TAG, mensajeError);
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        ServicioNoDisponibleFragment servicioNoDisponibleFragment = ServicioNoDisponibleFragment.newInstance(error);
        fragmentManager.beginTransaction()
                .replace(R.id.container, servicioNoDisponibleFragment).commit();
    }

    /**
     * Any result, whatever its request or result code, is treated as a return from the error
     * message and triggers a back navigation.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        Log.i(LOG_TAG, "Volvio del Mensaje de Error");
        getActivity().onBackPressed();
    }
}
