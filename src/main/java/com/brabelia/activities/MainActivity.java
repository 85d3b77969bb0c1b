/*
 * Hosts one content container and swaps fragments into it as the user picks entries in the
 * navigation drawer. It asks the remote service, through Conexion, for lab results, graph data,
 * patient lists and profile updates, and sends each reply to a ProcesarDatos callback that decides
 * which fragment or dialog to show. Login state lives in the "datosLogin" shared preferences:
 * every flow reads the stored user type, document or registration type, user, password and
 * province from there, and logout clears only the "estaLogeado" flag. Fragments ask for the
 * drawer's graphs and exit entries to be added, and logout removes them again.
 */
package com.brabelia.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.brabelia.R;
import com.brabelia.dto.DtoGraficoDeterminacion;
import com.brabelia.dto.DtoPaciente;
import com.brabelia.fragments.BaseFragment;
import com.brabelia.fragments.DocumentacionFragment;
import com.brabelia.fragments.GraficosFragment;
import com.brabelia.fragments.IndicacionesFragment;
import com.brabelia.fragments.IngresoFragment;
import com.brabelia.fragments.InicioFragment;
import com.brabelia.fragments.ListaLaboratoriosFragment;
import com.brabelia.fragments.ListaPacientesFragment;
import com.brabelia.fragments.ListaProtocolosOfflineFragment;
import com.brabelia.fragments.ListaProtocolosOnlineFragment;
import com.brabelia.fragments.NavigationDrawerFragment;
import com.brabelia.fragments.NovedadesFragment;
import com.brabelia.fragments.ServicioNoDisponibleFragment;
import com.brabelia.fragments.SugerenciasFragment;
import com.brabelia.types.AccionType;
import com.brabelia.utils.Conexion;
import com.brabelia.utils.CurrentLocation;
import com.brabelia.utils.ProcesarDatos;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Serves as three callback targets at once: drawer selections, requests coming from fragments, and
 * the ProcesarDatos reply to the profile update that updateUserSettings sends.
 */
public class MainActivity extends ActionBarActivity
        implements NavigationDrawerFragment.NavigationDrawerCallbacks,
            BaseFragment.OnFragmentInteractionListener, ProcesarDatos {

    /**
     * Request code for every SettingsActivity launch; onActivityResult matches on it to push the
     * user's preferences to the server.
     */
    private static final int SETTINGS_RESULT = 1;
    /**
     * Drawer positions with special handling: 0 opens the online/offline choice, 6 requests graphs
     * and 7 logs out; other positive positions index fragmentsMenu directly.
     */
    private static final int  OPCION_RESULTADOS = 0;
    private static final int  OPCION_LOGOUT = 7;
    private static final int  OPCION_GRAFICOS = 6;
    private static final String LOG_TAG = MainActivity.class.getSimpleName();

    /* Identifier for the permission request */
    private static final int MY_PERMISSIONS = 1;

    /* Permissions requested from the user */
    private static final String[] PERMISSIONS_NEEDED = new String[] {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_FINE_LOCATION
    };

    /**
     * Fragment managing the behaviors, interactions and presentation of the navigation drawer.
     */
    private NavigationDrawerFragment mNavigationDrawerFragment;

    /**
     * Used to store the last screen title. For use in {@link #restoreActionBar()}.
     */
    private CharSequence mTitle;
    /**
     * Rebuilt on every drawer selection, so the index of each entry must match its drawer
     * position, as onNavigationDrawerItemSelected uses the position as the list index.
     */
    private ArrayList<Fragment> fragmentsMenu;
    /**
     * Obtained in onCreate and released in onDestroy through desacoplarGps.
     */
    private CurrentLocation gps;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Comprobamos los permisos de GPS y de almacenamiento
        int permissionStatus = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
        int storagePermissionStatus = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // If either permission is missing, both are requested in a single call; the system prompt
        // is asynchronous, so onCreate carries on without waiting for the answer.
        if (permissionStatus != PackageManager.PERMISSION_GRANTED || storagePermissionStatus != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(
                        this,
                        PERMISSIONS_NEEDED,
                        MY_PERMISSIONS
                );
            }
        // The location helper is obtained whether or not the permissions were just granted.
        gps = CurrentLocation.getInstance(this);

        // Fills fragmentsMenu before the drawer is wired, so the list already exists when a
        // selection arrives.
        inicializarFrames();

        // The drawer fragment is declared in the layout, so setContentView above must run before
        // this lookup or it returns null.
        mNavigationDrawerFragment = (NavigationDrawerFragment)
                getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        // The title is captured once here; restoreActionBar reapplies it whenever the options menu
        // is created.
        mTitle = getTitle();

        // Set up the drawer.
        mNavigationDrawerFragment.setUp(
                R.id.navigation_drawer,
                (DrawerLayout) findViewById(R.id.drawer_layout));

        // Mantiene la pantalla en Portrait si el dispositivo es un celular
        if (!isTablet()) {
            // Only screens smaller than the large size class are locked to portrait; tablets keep
            // rotating.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    /**
     * Replaces fragmentsMenu with six new fragment instances. The order matters because drawer
     * positions index this list: position 3 gives ListaLaboratoriosFragment and position 5 gives
     * SugerenciasFragment. Index 0 (IngresoFragment) is never reached by that lookup, because
     * position 0 is the results option.
     */
    private void inicializarFrames() {
        // Inicializa los frames del menú de opciones de popout de la izquierda
        fragmentsMenu = new ArrayList<Fragment>();
        fragmentsMenu.add(IngresoFragment.newInstance(1));
        fragmentsMenu.add(IndicacionesFragment.newInstance(2));
        fragmentsMenu.add(DocumentacionFragment.newInstance(3));
        fragmentsMenu.add(ListaLaboratoriosFragment.newInstance());
        fragmentsMenu.add(NovedadesFragment.newInstance());
        fragmentsMenu.add(SugerenciasFragment.newInstance());
    }

    /**
     * Dispatches a drawer position. 0 opens a dialog that lets the user choose online or saved
     * results, 6 and 7 run the graphs and logout flows, other positive positions commit the
     * matching fragmentsMenu entry, and anything else shows InicioFragment.
     */
    @Override
    public void onNavigationDrawerItemSelected(int position) {
        // update the main content by replacing fragments
        FragmentManager fragmentManager = getSupportFragmentManager();
        // Rebuilding the list on each selection means every commit below uses a fresh fragment
        // instance rather than one that was already attached.
        inicializarFrames();
        if (position == OPCION_RESULTADOS) {

            // Ventana de diálogo custom para elegir resultados online u offline
            final Dialog dialog = new Dialog(this);
            // The custom layout holds two clickable areas: one for results fetched online and one
            // for results saved on the device.
            dialog.setContentView(R.layout.custom_dialog_resultados);
            dialog.setTitle(getString(R.string.resultados) + ": ");

            LinearLayout iconoOnline = (LinearLayout) dialog.findViewById(R.id.icono_online_layout);
            // Online branch: if a login is stored, the protocols are requested with those
            // credentials; otherwise the login fragment is shown.
            iconoOnline.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (fragmentsMenu!=null) {
                        // The login flag decides the branch; the default false treats a missing
                        // flag as logged out.
                        SharedPreferences settings = getApplication().getSharedPreferences("datosLogin", getApplication().MODE_PRIVATE);
                        boolean estaLogeado = settings.getBoolean("estaLogeado", false);

                        if (estaLogeado) {
                            // Credentials are read once into final locals so that the anonymous
                            // callbacks below can capture them; each one defaults to an empty
                            // string when absent.
                            final String tipoUsuario = settings.getString("tipoUsuarioLogeado", "");
                            final String tipoDocMat = settings.getString("tipoDocMatLogeado", "");
                            final String usuario = settings.getString("usuarioLogeado", "");
                            final String clave = settings.getString("claveLogeado", "");
                            final String provincia = settings.getString("provinciaLogeado", "");

                            // This Conexion instance is captured by the terms dialog too, so the
                            // acceptance request reuses it.
                            Conexion conexion = new Conexion(MainActivity.this);

                            // Receives the reply to the protocol request; the plain procesar shows
                            // the list, and the four-argument form first handles the terms and
                            // password-change flags.
                            ProcesarDatos procesador = new ProcesarDatos() {
                                @Override
                                public void procesar(Vector<Object> datos) {
                                    // The list fragment receives the returned protocols and also
                                    // the stored credentials.
                                    ListaProtocolosOnlineFragment listaProtocolosOnlineFragment =
                                            ListaProtocolosOnlineFragment.newInstance(datos, tipoUsuario, tipoDocMat, usuario, clave);
                                    fragmentManager.beginTransaction().replace(R.id.container, listaProtocolosOnlineFragment).commit();
                                }

                                @Override
                                public void procesar(Vector<Object> datos, Boolean aceptoTerminos, Boolean cambioClave, String terminos) {
                                    // cambioClave is persisted in "datosLogin" before any
                                    // branching, so other screens can read the latest value.
                                    SharedPreferences settings = getSharedPreferences("datosLogin", Context.MODE_PRIVATE);

                                    SharedPreferences.Editor editor = settings.edit();
                                    editor.putBoolean("cambioClave", cambioClave);
                                    // Commit the edits!
                                    editor.commit();

                                    // Three outcomes: password already changed but terms not
                                    // accepted shows the terms dialog; neither done shows the
                                    // terms dialog, which opens SettingsActivity after acceptance;
                                    // terms accepted but password unchanged opens SettingsActivity
                                    // at once. Because dialogs and startActivityForResult do not
                                    // block, the protocol list is committed right after in every
                                    // case.
                                    if (cambioClave){
                                        if (!aceptoTerminos) {
                                            // Mostrar una ventana de diálogo con los términos para indicar si acepta o no
                                            mostrarDialogTerminos(terminos, null);
                                        }
                                        procesar(datos);
                                    } else {
                                        Intent intentProximo = new Intent(MainActivity.this, SettingsActivity.class);
                                        if (aceptoTerminos) {
                                            // Ir a la pantalla de cambio de clave
                                            startActivityForResult(intentProximo, SETTINGS_RESULT);
                                            procesar(datos);
                                        } else {
                                            // Mostrar el dialogo con los términos y dar la opción a cambiar password después
                                            mostrarDialogTerminos(terminos, intentProximo);
                                            procesar(datos);
                                        }
                                    }
                                }

                                @Override
                                public void anular(String error) {
                                    // The error code is trimmed and compared without case; a wrong
                                    // password logs the user out, and any other error replaces the
                                    // content with ServicioNoDisponibleFragment showing the error
                                    // text.
                                    Log.e(LOG_TAG, "Error al Ingresar Paciente Logeado: " + error);
                                    if (error.trim().equalsIgnoreCase("ERROR_CLAVE_INCORRECTA")){
                                        Toast.makeText(getApplicationContext(), getString(R.string.error) +": "+ getString(R.string.ERROR_CLAVE_INCORRECTA), Toast.LENGTH_LONG)
                                                .show();
                                        logoutUsuario();
                                    } else {
                                        FragmentManager fragmentManager = getSupportFragmentManager();
                                        ServicioNoDisponibleFragment servicioNoDisponibleFragment = ServicioNoDisponibleFragment.newInstance(error);
                                        fragmentManager.beginTransaction().replace(R.id.container, servicioNoDisponibleFragment).commit();
                                    }
                                }

                                // Shows the terms as a yes/no dialog; proximoIntent, if not null,
                                // is launched only after the user accepts, so the password screen
                                // follows acceptance.
                                public void mostrarDialogTerminos(String terminos, final Intent proximoIntent){
                                    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            switch (which){
                                                // Acceptance is sent with each value wrapped in a
                                                // one-element list. Patients ("P") are identified by
                                                // document type plus usuario; every other type sends
                                                // the registration type, with usuario doubling as
                                                // the registration number.
                                                case DialogInterface.BUTTON_POSITIVE:
                                                    //Aceptar los términos
                                                    Map<String,List<String>> params = new HashMap<String,List<String>>();
                                                    params.put("usuario", Arrays.asList(new String[]{usuario}));
                                                    params.put("password", Arrays.asList(new String[] {clave}));
                                                    params.put("tipoUsuario", Arrays.asList(new String[] {tipoUsuario}));
                                                    if (tipoUsuario.equalsIgnoreCase("P")){
                                                        params.put("tipoDoc", Arrays.asList(new String[] {tipoDocMat}));
                                                        Log.i(LOG_TAG, "Aceptando terminos de paciente: "+tipoDocMat+usuario);
                                                    } else {
                                                        params.put("tipoMat", Arrays.asList(new String[] {tipoDocMat}));
                                                        params.put("numMat", Arrays.asList(new String[] {usuario}));
                                                        Log.i(LOG_TAG, "Aceptando terminos de medico: "+tipoDocMat+usuario);
                                                    }
                                                    // This call is given no ProcesarDatos, so its
                                                    // outcome is not observed here; the settings screen
                                                    // opens right after sending, without waiting for the
                                                    // reply.
                                                    conexion.actualizarAceptoTerminos(params);
                                                    if (proximoIntent != null) {
                                                        startActivityForResult(proximoIntent, SETTINGS_RESULT);
                                                    }
                                                    break;

                                                // Declining replaces the content with
                                                // InicioFragment, covering the protocol list that
                                                // was committed when the dialog appeared.
                                                case DialogInterface.BUTTON_NEGATIVE:
                                                    // Ir a la pantalla anterior
                                                    fragmentManager.beginTransaction().replace(R.id.container, InicioFragment.newInstance(1)).commit();
                                                    break;
                                            }
                                        }
                                    };
                                    // The dialog cannot be cancelled, so back or an outside tap
                                    // cannot close it and the user must pick one of the two
                                    // buttons.
                                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this)
                                            .setCancelable(false);
                                    // The terms text is parsed as HTML, so the server can send
                                    // formatted terms.
                                    builder.setMessage(Html.fromHtml(terminos))
                                            .setPositiveButton(R.string.si, dialogClickListener)
                                            .setNegativeButton(R.string.no, dialogClickListener)
                                            .show();
                                }
                            };

                            // The stored user type picks the request: "P" asks for patient
                            // protocols, while "M" or "MO" asks for doctor protocols and adds the
                            // province. Any other value sends nothing, yet the dialog is still
                            // dismissed below.
                            if (tipoUsuario.equalsIgnoreCase("P")) {
                                conexion.obtenerProtocolosPaciente(procesador, tipoDocMat, usuario, clave);
                            } else if(tipoUsuario.equalsIgnoreCase("M") || tipoUsuario.equalsIgnoreCase("MO")) {
                                conexion.obtenerProtocolosMedico(procesador, tipoUsuario, tipoDocMat, usuario, clave, provincia);
                            }

                        } else {
                            // Mostrar la pantalla de ingreso
                            IngresoFragment ingreso = IngresoFragment.newInstance(1);
                            fragmentManager.beginTransaction().replace(R.id.container, ingreso).commit();
                        }
                    }
                    // Dismisses the choice dialog right after the request starts; the reply
                    // arrives later through procesador.
                    dialog.dismiss();
                }
            });

            // The saved branch needs no login check and shows the protocols stored on the device.
            LinearLayout iconoOffline = (LinearLayout) dialog.findViewById(R.id.icono_guardado_layout);
            iconoOffline.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ListaProtocolosOfflineFragment listaProtocolosOffline = ListaProtocolosOfflineFragment.newInstance();
                    fragmentManager.beginTransaction().replace(R.id.container, listaProtocolosOffline).commit();
                    dialog.dismiss();
                }
            });

            dialog.show();

        } else if (position == OPCION_GRAFICOS) {

            mostrarVentanaGraficos();

        } else if (position == OPCION_LOGOUT) {

            logoutUsuario();

        } else if (fragmentsMenu != null && position > 0) {

            // Positions 1 to 5 land here and pick the fragment at that same index, e.g. position 1
            // gives IndicacionesFragment; negative positions fall through to InicioFragment.
            fragmentManager.beginTransaction()
                    .replace(R.id.container, fragmentsMenu.get(position))
                    .commit();

        } else {
            // default Inicio
            fragmentManager.beginTransaction()
                    .replace(R.id.container, InicioFragment.newInstance(1))
                    .commit();
        }
    }

    /**
     * Requests graph data for the stored login. Patients get a dialog listing their available
     * determinations, doctors get their patient list as a fragment, an empty reply shows a "no
     * graphs" alert, and with no stored login a toast reports the missing user.
     */
    private void mostrarVentanaGraficos(){
        // Each call builds its own Conexion; nothing is kept between requests.
        Conexion conexion = new Conexion(this);

        SharedPreferences settings = getApplication().getSharedPreferences("datosLogin", getApplication().MODE_PRIVATE);
        boolean estaLogeado = settings.getBoolean("estaLogeado", false);

        if (estaLogeado) {
            final String tipoUsuario = settings.getString("tipoUsuarioLogeado", "");
            final String tipoDocMat = settings.getString("tipoDocMatLogeado", "");
            final String usuario = settings.getString("usuarioLogeado", "");
            final String clave = settings.getString("claveLogeado", "");
            final String provincia = settings.getString("provinciaLogeado", "");

            ProcesarDatos procesador = new ProcesarDatos() {
                @Override
                public void procesar(Vector<Object> datos) {
                    // A null or empty reply is treated as no graphs at all, whatever the user
                    // type.
                    if (datos != null && datos.size() > 0) {
                        if (tipoUsuario.equalsIgnoreCase("P")) {
                            // Each element is cast to DtoGraficoDeterminacion; an element of
                            // another type would throw ClassCastException at this cast.
                            final List<DtoGraficoDeterminacion> listaDeterminaciones = new ArrayList<DtoGraficoDeterminacion>();
                            for (Object dto : datos) {
                                listaDeterminaciones.add((DtoGraficoDeterminacion) dto);
                            }

                            final Dialog dialog = new Dialog(MainActivity.this);
                            dialog.setTitle(getString(R.string.graficos));
                            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                            // Inflated with no parent because the dialog content view is set right
                            // after.
                            final View contenido = inflater.inflate(R.layout.lista_graficos_disponibles, null, false);
                            dialog.setContentView(contenido);
                            dialog.setCancelable(true);

                            ListView listaGraficos = (ListView) dialog.findViewById(R.id.listview);
                            // The tapped position indexes listaDeterminaciones, which holds items
                            // in the same order as the adapter, so the chosen determination and
                            // the whole list go to GraficosFragment before the dialog is
                            // cancelled.
                            listaGraficos.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                    // Mostrar grafico seleccionado
                                    FragmentManager fragmentManager = getSupportFragmentManager();
                                    GraficosFragment graficosFragment = GraficosFragment.newInstance(listaDeterminaciones.get(position), listaDeterminaciones);
                                    fragmentManager.beginTransaction().replace(R.id.container, graficosFragment).commit();
                                    dialog.cancel();
                                }
                            });

                            // The raw ArrayAdapter shows each determination through its toString()
                            // in a one-line built-in row.
                            ArrayAdapter adapter = new ArrayAdapter(MainActivity.this, android.R.layout.simple_list_item_1, listaDeterminaciones);
                            listaGraficos.setAdapter(adapter);

                            dialog.show();
                        } else if (tipoUsuario.equalsIgnoreCase("M") || tipoUsuario.equalsIgnoreCase("MO")) {
                            // For doctors each element is cast to DtoPaciente and the patient list
                            // fragment replaces the content; no dialog is shown.
                            Vector<DtoPaciente> listaPacientes = new Vector<DtoPaciente>();
                            for (Object dto : datos) {
                                listaPacientes.add((DtoPaciente) dto);
                            }

                            FragmentManager fragmentManager = getSupportFragmentManager();
                            ListaPacientesFragment listaPacientesFragment = ListaPacientesFragment.newInstance(listaPacientes);
                            fragmentManager.beginTransaction().replace(R.id.container, listaPacientesFragment).commit();

                        }
                    } else {
                        // Mostrar dialogo que indique que no hay gráficos
                        AlertDialog alertDialog = new AlertDialog.Builder(MainActivity.this).create();

                        // Shown only when the reply is null or empty; the icon and texts come from
                        // app resources.
                        alertDialog.setTitle(getString(R.string.atencion));
                        alertDialog.setMessage(getString(R.string.ningun_grafico));
                        alertDialog.setIcon(R.drawable.icon_action_bar);

                        // The empty listener means "Ok" just closes the alert.
                        alertDialog.setButton("Ok", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });

                        alertDialog.show();
                    }
                }

                @Override
                public void procesar(Vector<Object> datos, Boolean aceptoTerminos, Boolean cambioClave, String terminos) {
                    // Los términos no se procesan aquí
                    procesar(datos);
                }

                @Override
                public void anular(String error) {
                    Log.e(LOG_TAG, "Error al Pedir Graficos Disponibles: " + error);
                    if (error.trim().equalsIgnoreCase("ERROR_CLAVE_INCORRECTA")){
                        Toast.makeText(getApplicationContext(), getString(R.string.error) +": "+ getString(R.string.ERROR_CLAVE_INCORRECTA), Toast.LENGTH_LONG).show();
                        logoutUsuario();
                    } else {
                        FragmentManager fragmentManager = getSupportFragmentManager();
                        ServicioNoDisponibleFragment servicioNoDisponibleFragment = ServicioNoDisponibleFragment.newInstance(error);
                        fragmentManager.beginTransaction().replace(R.id.container, servicioNoDisponibleFragment).commit();
                    }
                }
            };

            // Patients request their graphs; "M" and "MO" request their patients. The doctor call
            // takes tipoDocMat before tipoUsuario, the reverse of obtenerProtocolosMedico.
            if (tipoUsuario.equalsIgnoreCase("P")) {
                conexion.obtenerGraficosPaciente(procesador, tipoDocMat, usuario, clave);
            } else if(tipoUsuario.equalsIgnoreCase("M") || tipoUsuario.equalsIgnoreCase("MO")) {
                conexion.obtenerPacientesMedico(procesador, tipoDocMat, tipoUsuario, usuario, clave, provincia);
            }

        } else {
            // Mostrar un mensaje de error
            Toast.makeText(getApplicationContext(), getString(R.string.error) +": "+ getString(R.string.ERROR_NO_USER_STORED), Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Masks the screen size bits and compares them with the large class; a typical phone reports
     * the normal size (2), which is below large (3), so it returns false.
     */
    private boolean isTablet() {
            return (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
        }

        /**
         * Reapplies the standard navigation mode and the title stored in onCreate; called every
         * time the options menu is created.
         */
        public void restoreActionBar() {
            ActionBar actionBar = getSupportActionBar();
            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setTitle(mTitle);
        }

    /**
     * Logs out by writing estaLogeado=false; the other keys in "datosLogin" are left as they are.
     * It then removes the drawer's exit and graphs entries and shows the start screen.
     */
    private void logoutUsuario() {
        SharedPreferences settings = getApplication().getSharedPreferences("datosLogin", getApplication().MODE_PRIVATE);

        // Escribir en preference que se deslogeo
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("estaLogeado", false);

        // Commit the edits!
        editor.commit();

        FragmentManager fragmentManager = getSupportFragmentManager();

        // Eliminar las opciones de salida y de gráficos
        mNavigationDrawerFragment.eliminarOpcion(OPCION_LOGOUT);

        // Removes the graphs entry; fragments can add both entries back later through
        // onFragmentInteraction(AccionType).
        mNavigationDrawerFragment.eliminarOpcion(OPCION_GRAFICOS);

        // Recargar la pantalla de inicio
        invalidateOptionsMenu();
        // The start screen replaces whatever was showing, including a protocol or graph view.
        fragmentManager.beginTransaction().replace(R.id.container, InicioFragment.newInstance(1)).commit();
    }

        @Override
        public boolean onCreateOptionsMenu(Menu menu) {
            // Inflates the main menu and restores the action bar title and mode at the same time.
            getMenuInflater().inflate(R.menu.main, menu);
            restoreActionBar();
            return true;
        }

        @Override
        public boolean onPrepareOptionsMenu(Menu menu) {
            // Reads the login flag each time the menu is prepared, so invalidateOptionsMenu after
            // logout hides the user item.
            SharedPreferences settings = getApplication().getSharedPreferences("datosLogin", getApplication().MODE_PRIVATE);
            boolean estaLogeado = settings.getBoolean("estaLogeado", false);

            // The lookup is guarded in case the inflated menu lacks the item; when it exists, its
            // visibility simply mirrors the flag.
            if (menu.findItem(R.id.action_logged) != null) {
                if (estaLogeado) {
                    menu.findItem(R.id.action_logged).setVisible(true);
                } else {
                    menu.findItem(R.id.action_logged).setVisible(false);
                }
            }
            return super.onPrepareOptionsMenu(menu);
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            // Starts as true and is replaced by the superclass result only for items this method
            // does not handle.
            boolean handled = true; /* Event handled */

            switch (item.getItemId()){
                case R.id.action_logged:
                    Toast.makeText(this, R.string.preferencias_usuario, Toast.LENGTH_SHORT).show();
                    Intent intent = new Intent(this, SettingsActivity.class);
                    // Uses SETTINGS_RESULT so that returning from settings triggers
                    // updateUserSettings.
                    startActivityForResult(intent, SETTINGS_RESULT);
                    break;

                default:
                    handled = super.onOptionsItemSelected(item);
            }

            return handled;
        }

        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data)
        {
            super.onActivityResult(requestCode, resultCode, data);
            // Any result code, including a cancelled return, triggers the server update, as long
            // as the request code matches.
            if (requestCode == SETTINGS_RESULT)
                updateUserSettings();
        }

    @Override
    public void onFragmentInteraction(Fragment nextFragment) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // Puts the fragment a child asked for into the container; the transaction is not added to
        // the back stack.
        fragmentManager.beginTransaction().replace(R.id.container, nextFragment).commit();
    }

    @Override
    public void onFragmentInteraction(String id) {

    }

    @Override
    public void onFragmentInteraction(AccionType actionId) {

        // Realizar acción requerida por un fragmento
        if (actionId == AccionType.AGREGAR_SALIDA) {
            mNavigationDrawerFragment.agregarOpcionSalida();
        } else if (actionId == AccionType.AGREGAR_GRAFICOS) {
            mNavigationDrawerFragment.agregarOpcionGraficos();
        }
    }

    @Override
    public void onBackPressed() {
        // Back never runs the default behavior; it always asks for confirmation first.
        openQuitDialog();
    }

    /**
     * Builds the exit confirmation: the positive button finishes the activity, and the negative
     * one has an empty listener, so it only closes the dialog.
     */
    private void openQuitDialog() {
        AlertDialog.Builder quitDialog = new AlertDialog.Builder(this);

        quitDialog.setIcon(R.drawable.icon);
        quitDialog.setTitle(getString(R.string.desea_salir));

        quitDialog.setPositiveButton(getString(R.string.boton_salir), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // salir de la aplicación
                finish();
            }
        });

        quitDialog.setNegativeButton(getString(R.string.boton_volver), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        quitDialog.show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Apagar el GPS
        if (gps != null) gps.desacoplarGps();
    }

    // Actualiza los permisos del usuario en el servidor
    private void updateUserSettings() {
        // Sends the user's contact preferences to the server, using the default preferences for
        // email, phone and toggles and "datosLogin" for identity. Patients use
        // actualizarDatosPaciente and everyone else actualizarDatosMedico, and the reply comes
        // back to this activity's procesar or anular.
        StringBuilder builder = new StringBuilder();

        // Email, phone and notification toggles come from the app's default preferences, not from
        // "datosLogin".
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);

        builder.append("Email: " + sharedPrefs.getString("prefUserEmail", ""));
        builder.append("\nRecive Envios:" + sharedPrefs.getBoolean("prefEmailEnabled", false));
        builder.append("\nRecive Novedades:" + sharedPrefs.getBoolean("prefEmailNewsEnabled", false));
        builder.append("\nCelular: " + sharedPrefs.getString("prefUserPhone", ""));
        builder.append("\nRecive Sms:" + sharedPrefs.getBoolean("prefSmsEnabled", false));

        String resumen = builder.toString();

        SharedPreferences settings = getApplication().getSharedPreferences("datosLogin", getApplication().MODE_PRIVATE);

        final String tipoUsuario = settings.getString("tipoUsuarioLogeado", "");
        // User and password are read from the keys "usuario" and "clave" here, with an empty
        // string when a key is absent.
        final String usuario = settings.getString("usuario", "");
        final String clave = settings.getString("clave", "");

        // Built with the application context; the update calls below pass this activity as the
        // ProcesarDatos that receives the reply.
        Conexion conexion = new Conexion(getApplication());

        ArrayList<NameValuePair> parametros= new ArrayList<NameValuePair>();

        // Toggles go to the server as "SI" or "NO"; for example prefEmailEnabled=true sends
        // habilitaEnvioMail=SI, and a missing preference counts as false, sending NO.
        String habilitaEnvioMail = "";
        if (sharedPrefs.getBoolean("prefEmailEnabled", false)) {
            habilitaEnvioMail = "SI";
        } else {
            habilitaEnvioMail = "NO";
        }
        String recibeNovedades = "";
        if (sharedPrefs.getBoolean("prefEmailNewsEnabled", false)){
            recibeNovedades = "SI";
        } else{
            recibeNovedades = "NO";
        }
        parametros.add(new BasicNameValuePair("usuario",usuario));
        parametros.add(new BasicNameValuePair("password",clave));
        parametros.add(new BasicNameValuePair("email", sharedPrefs.getString("prefUserEmail", "")));
        parametros.add(new BasicNameValuePair("habilitaEnvioMail", habilitaEnvioMail));
        parametros.add(new BasicNameValuePair("recibeNovedades", recibeNovedades));
        parametros.add(new BasicNameValuePair("tipoUsuario",tipoUsuario));

        // Only patients send document type, mobile number and the SMS toggle; every other user
        // type sends the registration type and uses usuario as the registration number.
        if (tipoUsuario.equalsIgnoreCase("P")) {
            final String tipoDocMat = settings.getString("tipoDocMatLogeado", "");

            String habilitaEnvioSms = "";
            if (sharedPrefs.getBoolean("prefSmsEnabled", false)){
                habilitaEnvioSms = "SI";
            } else{
                habilitaEnvioSms = "NO";
            }
            parametros.add(new BasicNameValuePair("tipoDoc",tipoDocMat));
            parametros.add(new BasicNameValuePair("celular", sharedPrefs.getString("prefUserPhone", "")));
            parametros.add(new BasicNameValuePair("habilitaEnvioSms", habilitaEnvioSms));

            // Patient update: the reply reaches this activity's procesar or anular.
            conexion.actualizarDatosPaciente(this, parametros);
            Log.i(LOG_TAG, "Actualizando datos de paciente: " + tipoDocMat + usuario);
        } else {
            final String tipoDocMat = settings.getString("tipoDocMatLogeado", "");
            parametros.add(new BasicNameValuePair("tipoMat",tipoDocMat));
            parametros.add(new BasicNameValuePair("numMat",usuario));

            // Doctor update: the user type is passed separately as well as inside parametros.
            conexion.actualizarDatosMedico(this, tipoUsuario, parametros);
            Log.i(LOG_TAG, "Actualizando datos de medico: " + tipoDocMat + usuario);
        }
    }

    @Override
    public void procesar(Vector<Object> datos, Boolean aceptoTerminos, Boolean cambioClave, String terminos) {
        procesar(datos);
    }

    @Override
    public void procesar(Vector<Object> datos) {
        // A confirmation toast is the only effect of a successful profile update.
        Toast.makeText(this, getString(R.string.datos_actualizados), Toast.LENGTH_LONG).show();
    }

    @Override
    public void anular(String error) {
        // Any error from the profile update replaces the content with
        // ServicioNoDisponibleFragment; unlike the inner callbacks, a wrong password does not log
        // out here.
        FragmentManager fragmentManager = getSupportFragmentManager();
        ServicioNoDisponibleFragment servicioNoDisponibleFragment = ServicioNoDisponibleFragment.newInstance(error);
        fragmentManager.beginTransaction().replace(R.id.container, servicioNoDisponibleFragment).commit();
    }
}
