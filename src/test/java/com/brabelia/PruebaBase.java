/*
 * Provides the shared base for the Robolectric tests. Before each test it starts a WeblabServer on
 * a free port and publishes its URL in the weblab.url system property, then stops it after the
 * test. Tests also get StrictMode VM defaults like a real app start, plus helpers that seed a
 * stored login, open screens and read toasts, intents and view texts. esperar is the one way to
 * wait: it advances the main looper and also gives background threads real time, because downloads
 * and server calls run off the main thread.
 */
package com.brabelia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Looper;
import android.os.StrictMode;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brabelia.activities.MainActivity;
import com.brabelia.weblab.WeblabServer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Shared set-up of the tests: a fresh weblab stand-in per test, and waits for async work. */
@RunWith(RobolectricTestRunner.class)
public abstract class PruebaBase {

    /**
     * A new server is created for each test, so state changed in memory by one test does not reach
     * the next.
     */
    protected WeblabServer servidor;

    @Before
    public void iniciarServidor() {
        // Port 0 lets the system pick a free port, and url() reports the one actually bound.
        servidor = WeblabServer.start(0);
        System.setProperty("weblab.url", servidor.url());
    }

    /** Android sets these at each app start (from targetSdk 24 a file:// Uri given to another app throws); Robolectric does not. */
    @Before
    public void politicaDeAndroid() throws Exception {
        // Called by reflection, so if the method is absent the call throws and every test fails in
        // set-up.
        StrictMode.class.getMethod("initVmDefaults", ApplicationInfo.class).invoke(null, app().getApplicationInfo());
    }

    @After
    public void detenerServidor() {
        // Shutting down after each test frees the port and the server's threads.
        servidor.stop();
    }

    /** Runs the main looper, with short real sleeps for background threads, until the condition holds. */
    protected static void esperar(BooleanSupplier condicion) {
        // Allows up to 400 rounds, each advancing 100 ms of looper time and sleeping 25 ms of real
        // time: 40 s of looper time and at least 10 s of real time. The condition is checked after
        // each idle, so even one that is already true costs one round.
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condicion.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                // An interrupt ends the wait as a test failure instead of being swallowed.
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("La condicion no se cumplio a tiempo");
    }

    /** Stores a login in "datosLogin" the way IngresoFragment does after a successful one. */
    protected static void guardarLogin(String tipoUsuario, String tipoDocMat, String usuario, String clave, String provincia) {
        // Mode 0 is private. commit writes synchronously, so the login is in place before the
        // activity that reads it starts. Both the logged-in keys and the plain "usuario"/"clave"
        // keys get the same values.
        app().getSharedPreferences("datosLogin", 0).edit()
                .putBoolean("estaLogeado", true)
                .putBoolean("cambioClave", true)
                .putString("tipoUsuarioLogeado", tipoUsuario)
                .putString("tipoDocMatLogeado", tipoDocMat)
                .putString("usuarioLogeado", usuario)
                .putString("claveLogeado", clave)
                .putString("provinciaLogeado", provincia)
                .putString("usuario", usuario)
                .putString("clave", clave)
                .commit();
    }

    /** Drawer's Resultados, then the dialog's online icon: the login screen when nobody is logged in. */
    protected static void abrirResultadosOnline(MainActivity main) {
        // Item 0 opens a dialog rather than a fragment, so the code waits for that dialog before
        // clicking its online icon.
        main.onNavigationDrawerItemSelected(0);
        esperar(() -> ShadowDialog.getLatestDialog() != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.icono_online_layout).performClick();
    }

    protected static Fragment fragmentoActual(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    protected static MainActivity iniciarMain() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Idling once more runs work that set-up posted to the main looper, so the first screen is
        // in place when the activity is returned.
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    protected static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    protected static String ultimoToast() {
        CharSequence texto = ShadowToast.getTextOfLatestToast();
        // Returns null until some toast has been shown.
        return texto == null ? null : texto.toString();
    }

    protected static Intent siguienteActividad(Activity actividad) {
        // Each call removes the intent it returns, so a later call sees the next one or null.
        return shadowOf(actividad).getNextStartedActivity();
    }

    /** Every text shown under a view, in order. */
    protected static List<String> textos(View vista) {
        // Walks the tree depth-first, so texts come in child order; views that are neither
        // TextView nor ViewGroup add nothing.
        List<String> salida = new ArrayList<>();
        if (vista instanceof TextView) {
            salida.add(((TextView) vista).getText().toString());
        } else if (vista instanceof ViewGroup) {
            ViewGroup grupo = (ViewGroup) vista;
            for (int i = 0; i < grupo.getChildCount(); i++) {
                salida.addAll(textos(grupo.getChildAt(i)));
            }
        }
        return salida;
    }
}
