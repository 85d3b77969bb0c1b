/*
 * Tests MainActivity's navigation drawer. It covers the six options without a session and the
 * eight with one, the fragment each option opens, and the Resultados online-or-saved dialog. It
 * also covers logout through Salir, the exit dialog on back and the action bar's logged-in item.
 * elegir drives the drawer as a user would and checks that it closes. ingresar goes Resultados,
 * then the online icon, then the IngresoFragment form, and waits for
 * ListaProtocolosOnlineFragment. accionLogeado finds the action bar by walking the window's view
 * tree. The session lives in the "datosLogin" SharedPreferences, which one test seeds with
 * guardarLogin.
 */
package com.brabelia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.MenuItem;
import android.support.v7.widget.ActionMenuView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.brabelia.activities.MainActivity;
import com.brabelia.activities.SettingsActivity;
import com.brabelia.dto.DtoItem;
import com.brabelia.fragments.DocumentacionFragment;
import com.brabelia.fragments.IndicacionesFragment;
import com.brabelia.fragments.IngresoFragment;
import com.brabelia.fragments.InicioFragment;
import com.brabelia.fragments.ListaLaboratoriosFragment;
import com.brabelia.fragments.ListaProtocolosOnlineFragment;
import com.brabelia.fragments.NovedadesFragment;
import com.brabelia.fragments.SugerenciasFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class NavegacionTest extends PruebaBase {

    private static ListView drawer(MainActivity main) {
        return (ListView) main.findViewById(R.id.navigation_drawer);
    }

    /** Opens the drawer and taps a row, as the user does. */
    private static void elegir(MainActivity main, int posicion) {
        DrawerLayout layout = (DrawerLayout) main.findViewById(R.id.drawer_layout);
        // Opening without animation makes the drawer open at once, so the isDrawerOpen check below
        // reflects the app closing it on selection.
        layout.openDrawer(GravityCompat.START, false);
        shadowOf(drawer(main)).performItemClick(posicion);
        // Idling runs the posted fragment change and drawer close before the asserts.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(layout.isDrawerOpen(GravityCompat.START));
    }

    private static List<String> opciones(MainActivity main) {
        List<String> salida = new ArrayList<>();
        // Labels are read from the adapter rather than from visible rows, so off-screen options
        // count as well; every item is expected to be a DtoItem.
        for (int i = 0; i < drawer(main).getAdapter().getCount(); i++) {
            salida.add(((DtoItem) drawer(main).getAdapter().getItem(i)).label);
        }
        return salida;
    }

    /** Resultados, the online icon, then the login screen's form for a patient. */
    private static void ingresar(MainActivity main, String documento, String clave) {
        elegir(main, 0);
        // The latest dialog is the Resultados chooser that elegir opened. Without a session, its
        // online icon leads to the login form.
        ShadowDialog.getLatestDialog().findViewById(R.id.icono_online_layout).performClick();
        esperar(() -> fragmentoActual(main) instanceof IngresoFragment && fragmentoActual(main).getView() != null);
        View vista = fragmentoActual(main).getView();
        ((EditText) vista.findViewById(R.id.editNumero)).setText(documento);
        ((EditText) vista.findViewById(R.id.editClave)).setText(clave);
        vista.findViewById(R.id.boton_login).performClick();
        // Returns only once the online protocol list is current, which is the screen a successful
        // login leads to.
        esperar(() -> fragmentoActual(main) instanceof ListaProtocolosOnlineFragment);
    }

    /** The action bar's item, from the menu that AppCompat built for it. */
    private static MenuItem accionLogeado(MainActivity main) {
        // Idling first lets pending menu work posted to the main looper finish before the item's
        // visibility is read.
        shadowOf(Looper.getMainLooper()).idle();
        ActionMenuView barra = buscarBarra(main.getWindow().getDecorView());
        return barra.getMenu().findItem(R.id.action_logged);
    }

    /**
     * This is a depth-first search in child order that returns the first ActionMenuView found, or
     * null. For a view that is not a ViewGroup, the loop condition fails at once.
     */
    private static ActionMenuView buscarBarra(View vista) {
        if (vista instanceof ActionMenuView) {
            return (ActionMenuView) vista;
        }
        for (int i = 0; vista instanceof ViewGroup && i < ((ViewGroup) vista).getChildCount(); i++) {
            ActionMenuView barra = buscarBarra(((ViewGroup) vista).getChildAt(i));
            if (barra != null) {
                return barra;
            }
        }
        return null;
    }

    @Test
    public void cadaOpcionDelDrawerAbreSuPantalla() {
        MainActivity main = iniciarMain();
        assertTrue(fragmentoActual(main) instanceof InicioFragment);
        assertEquals(Arrays.asList("Resultados", "Indicaciones", "Preparación", "Laboratorios", "Novedades", "Sugerencias"),
                opciones(main));

        // These are the fragments for drawer positions 1 to 5 in order. Position 0, Resultados,
        // opens a dialog instead and is checked after the loop.
        Class<?>[] pantallas = {IndicacionesFragment.class, DocumentacionFragment.class,
                ListaLaboratoriosFragment.class, NovedadesFragment.class, SugerenciasFragment.class};
        for (int i = 0; i < pantallas.length; i++) {
            elegir(main, i + 1);
            assertEquals(pantallas[i], fragmentoActual(main).getClass());
            if (i == 2) { // the user waits for the centres before going on
                esperar(() -> ((ListView) fragmentoActual(main).getView().findViewById(R.id.listViewCentros)).getAdapter() != null);
            }
        }

        // Resultados asks online or saved; without a login, online leads to the login screen
        elegir(main, 0);
        Dialog dialogo = ShadowDialog.getLatestDialog();
        assertTrue(dialogo.isShowing());
        dialogo.findViewById(R.id.icono_online_layout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Tapping the icon dismisses the chooser as well as switching the screen.
        assertFalse(dialogo.isShowing());
        assertTrue(fragmentoActual(main) instanceof IngresoFragment);
    }

    @Test
    public void unLoginAgregaGraficosYSalirUnaSolaVez() {
        MainActivity main = iniciarMain();
        // Perez has not accepted the terms: the login goes on, and No logs him out without touching the drawer
        ingresar(main, "30222333", "juan1234");
        // The drawer already has eight options while the terms dialog is still open.
        assertEquals(8, opciones(main).size());
        AlertDialog terminos = ShadowAlertDialog.getLatestAlertDialog();
        terminos.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // After declining the terms, the test waits for the return to the start screen before
        // logging in again.
        esperar(() -> fragmentoActual(main) instanceof InicioFragment);

        ingresar(main, "20111222", "ana1234");
        List<String> opciones = opciones(main);
        assertEquals(8, opciones.size());
        // The two session-only options come after the six standard ones, Gráficos at 6 and Salir
        // at 7.
        assertEquals("Gráficos", opciones.get(6));
        assertEquals("Salir", opciones.get(7));
    }

    @Test
    public void salirCierraLaSesionQuitaOpcionesYVuelveAlInicio() {
        // The seeded session makes MainActivity start with eight options without going through the
        // login screen.
        guardarLogin("P", "D", "20111222", "ana1234", "");
        MainActivity main = iniciarMain();
        assertEquals(8, opciones(main).size());
        // Opening Novedades first means the return to InicioFragment after logout is a real change
        // of screen.
        elegir(main, 4);
        assertTrue(fragmentoActual(main) instanceof NovedadesFragment);

        elegir(main, 7);
        // The default of true makes this fail if the key is missing, not only if it holds true.
        assertFalse(app().getSharedPreferences("datosLogin", 0).getBoolean("estaLogeado", true));
        assertEquals(6, opciones(main).size());
        assertTrue(fragmentoActual(main) instanceof InicioFragment);
        assertFalse(accionLogeado(main).isVisible());
    }

    @Test
    public void atrasPreguntaSiSalirYSalirCierraLaActividad() {
        MainActivity main = iniciarMain();
        main.onBackPressed();
        AlertDialog dialogo = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.desea_salir), shadowOf(dialogo).getTitle().toString());
        // The negative button only dismisses the dialog, so the activity keeps running.
        dialogo.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialogo.isShowing());
        assertFalse(main.isFinishing());

        main.onBackPressed();
        dialogo = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Salir", dialogo.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // The positive button, labelled Salir, is the one that finishes the activity.
        dialogo.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.isFinishing());
    }

    @Test
    public void accionDeUsuarioSoloConLoginYAbreSettings() {
        MainActivity main = iniciarMain();
        assertFalse(accionLogeado(main).isVisible());

        ingresar(main, "20111222", "ana1234");
        assertTrue(accionLogeado(main).isVisible());
        // clickMenuItem dispatches the item as a tap would. The activity it starts is recorded as
        // started for a result, so the Intent is read from getNextStartedActivityForResult.
        shadowOf(main).clickMenuItem(R.id.action_logged);
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
    }
}
