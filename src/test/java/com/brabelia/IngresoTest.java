/*
 * Drives the login screen as a user does and checks what follows: the online list, the stored
 * login preferences, validation toasts, server errors, the terms dialog and a forced password
 * change. ingresar opens the form through the Resultados online path, sets the spinners and both
 * fields, and presses login, leaving each test to wait for its own outcome. esperarLista waits
 * until the list has laid out at least one row. The servidor user records are edited before a
 * login, or read after it, to set up and verify the terms and password-change flags. ingresar,
 * ingresarAna, esperarLista and login are package-visible static helpers.
 */
package com.brabelia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.brabelia.activities.MainActivity;
import com.brabelia.activities.SettingsActivity;
import com.brabelia.fragments.IngresoFragment;
import com.brabelia.fragments.InicioFragment;
import com.brabelia.fragments.ListaProtocolosOnlineFragment;
import com.brabelia.fragments.ServicioNoDisponibleFragment;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class IngresoTest extends PruebaBase {

    /** Logs in through the login screen as a user does; combo3 < 0 leaves the province alone. */
    static void ingresar(MainActivity main, int combo1, int combo2, int combo3, String numero, String clave) {
        abrirResultadosOnline(main);
        // The form must be on screen before its spinners can be found by id.
        esperar(() -> fragmentoActual(main) instanceof IngresoFragment);
        ((Spinner) main.findViewById(R.id.combo1)).setSelection(combo1);
        // The empty wait idles, so combo1's selection is handled before combo2 and combo3 are set.
        esperar(() -> true);
        ((Spinner) main.findViewById(R.id.combo2)).setSelection(combo2);
        if (combo3 >= 0) {
            ((Spinner) main.findViewById(R.id.combo3)).setSelection(combo3);
        }
        esperar(() -> true);
        ((EditText) main.findViewById(R.id.editNumero)).setText(numero);
        ((EditText) main.findViewById(R.id.editClave)).setText(clave);
        // Only the click happens here. Callers wait for the list, a toast or a dialog themselves.
        main.findViewById(R.id.boton_login).performClick();
    }

    static void ingresarAna(MainActivity main) {
        // Indexes 0 and 0 store user type P and document type D, as
        // pacienteIngresaYVeSusProtocolos asserts.
        ingresar(main, 0, 0, -1, "20111222", "ana1234");
    }

    /** Waits for the online list and returns the texts of each row's own view. */
    static ListView esperarLista(MainActivity main) {
        // A child count above zero means rows have been laid out. The tests need this because they
        // read row views, not only adapter items.
        esperar(() -> fragmentoActual(main) instanceof ListaProtocolosOnlineFragment
                && main.findViewById(R.id.listViewProtocolosOnline) != null
                && ((ListView) main.findViewById(R.id.listViewProtocolosOnline)).getChildCount() > 0);
        return (ListView) main.findViewById(R.id.listViewProtocolosOnline);
    }

    static SharedPreferences login() {
        // Mode 0 is Context.MODE_PRIVATE. datosLogin is the preference file holding the login
        // flags and credentials checked below.
        return app().getSharedPreferences("datosLogin", 0);
    }

    @Test
    public void pacienteIngresaYVeSusProtocolos() {
        MainActivity main = iniciarMain();
        ingresarAna(main);
        ListView lista = esperarLista(main);

        assertEquals(4, lista.getAdapter().getCount());
        // Child 0 is the pending protocol 3-1004, shown padded as 003-0001004, with no doctor.
        List<String> pendiente = textos(lista.getChildAt(0));
        assertTrue(pendiente.toString(), pendiente.contains("Protocolo: 003-0001004"));
        assertTrue(pendiente.toString(), pendiente.contains("Médico: N/A"));
        assertTrue(pendiente.toString(), pendiente.contains("En Proceso"));
        List<String> disponible = textos(lista.getChildAt(1));
        assertTrue(disponible.toString(), disponible.contains("Protocolo: 001-0001003"));
        assertTrue(disponible.toString(), disponible.contains("Médico: Lopez, Carlos"));
        // The available row lacks En Proceso, which marks only the pending one.
        assertFalse(disponible.toString(), disponible.contains("En Proceso"));

        SharedPreferences datos = login();
        assertTrue(datos.getBoolean("estaLogeado", false));
        assertEquals("P", datos.getString("tipoUsuarioLogeado", ""));
        assertEquals("D", datos.getString("tipoDocMatLogeado", ""));
        assertEquals("20111222", datos.getString("usuarioLogeado", ""));
        assertEquals("ana1234", datos.getString("claveLogeado", ""));
    }

    @Test
    public void medicoProvincialIngresaYVeLosProtocolosDeSusPacientes() {
        MainActivity main = iniciarMain();
        // With indexes 1 and 1, province index 19 is stored as SANTA_FE, and the login as a doctor
        // of type M with document type P.
        ingresar(main, 1, 1, 19, "4321", "medico1");
        ListView lista = esperarLista(main);

        assertEquals(6, lista.getAdapter().getCount());
        assertTrue(textos(lista).toString(), textos(lista).contains("Paciente: Diaz, Maria"));
        int pendientes = 0;
        for (String texto : textos(lista)) {
            if (texto.equals("En Proceso")) {
                pendientes++;
            }
        }
        // The pending row shows En Proceso in its own view and as its only menu item
        assertEquals(2, pendientes);
        SharedPreferences datos = login();
        assertEquals("M", datos.getString("tipoUsuarioLogeado", ""));
        assertEquals("P", datos.getString("tipoDocMatLogeado", ""));
        assertEquals("SANTA_FE", datos.getString("provinciaLogeado", ""));
    }

    @Test
    public void numeroOClaveVaciosDanSuAvisoYNoEnvianNada() {
        MainActivity main = iniciarMain();
        // A number made only of a space counts as empty and triggers the document message.
        ingresar(main, 0, 0, -1, " ", "ana1234");
        esperar(() -> ultimoToast() != null);
        assertEquals(app().getString(R.string.debe_ingresar_documento), ultimoToast());

        ((EditText) main.findViewById(R.id.editNumero)).setText("20111222");
        ((EditText) main.findViewById(R.id.editClave)).setText("");
        main.findViewById(R.id.boton_login).performClick();
        esperar(() -> app().getString(R.string.debe_ingresar_contrasena).equals(ultimoToast()));

        ((Spinner) main.findViewById(R.id.combo1)).setSelection(1);
        // Switching combo1 to 1 changes the required number to a matricula, so the empty number
        // now gives the matricula message instead.
        esperar(() -> true);
        ((EditText) main.findViewById(R.id.editNumero)).setText("");
        ((EditText) main.findViewById(R.id.editClave)).setText("medico1");
        main.findViewById(R.id.boton_login).performClick();
        esperar(() -> app().getString(R.string.debe_ingresar_matricula).equals(ultimoToast()));

        // None of the three invalid attempts produced a request, and the form is still shown.
        assertTrue(servidor.peticiones().toString(), servidor.peticiones().isEmpty());
        assertTrue(fragmentoActual(main) instanceof IngresoFragment);
    }

    @Test
    public void claveIncorrectaDaSuAviso() {
        MainActivity main = iniciarMain();
        ingresar(main, 0, 0, -1, "20111222", "otra");
        esperar(() -> ultimoToast() != null);
        assertEquals("Error: " + app().getString(R.string.ERROR_CLAVE_INCORRECTA), ultimoToast());
        // The wrong password leaves the login form on screen.
        assertTrue(fragmentoActual(main) instanceof IngresoFragment);
        assertFalse(login().getBoolean("estaLogeado", false));
    }

    @Test
    public void otroErrorDelServidorMuestraServicioNoDisponible() {
        MainActivity main = iniciarMain();
        // A provincial doctor under the wrong province is an unknown user
        ingresar(main, 1, 1, 0, "4321", "medico1");
        esperar(() -> fragmentoActual(main) instanceof ServicioNoDisponibleFragment
                && main.findViewById(R.id.codigoError) != null);
        // The unavailable-service screen shows the server's error code, which is trimmed before
        // comparing.
        assertEquals("ERROR_NO_USER_FOUND",
                ((TextView) main.findViewById(R.id.codigoError)).getText().toString().trim());
        assertFalse(login().getBoolean("estaLogeado", false));
    }

    @Test
    public void terminosNoAceptados_NoVuelveAlInicioYSiLosGuardaEnElServidor() {
        MainActivity main = iniciarMain();
        ingresar(main, 0, 0, -1, "30222333", "juan1234");
        AlertDialog dialogo = esperarTerminos();
        // Declining the terms returns to the home fragment without marking the login, but the
        // server still records NO.
        dialogo.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        esperar(() -> fragmentoActual(main) instanceof InicioFragment);
        assertFalse(login().getBoolean("estaLogeado", false));
        assertEquals("NO", servidor.usuario("30222333").get("terminosAceptados"));

        // The second login shows the terms again. Accepting them records SI and shows the user's
        // two protocols.
        ingresar(main, 0, 0, -1, "30222333", "juan1234");
        esperarTerminos().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        esperar(() -> "SI".equals(servidor.usuario("30222333").get("terminosAceptados")));
        assertEquals(2, esperarLista(main).getAdapter().getCount());
        assertTrue(login().getBoolean("estaLogeado", false));
    }

    /** Waits for the terms dialog (the progress dialog shown before it is an AlertDialog too). */
    private static AlertDialog esperarTerminos() {
        esperar(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            return d != null && d.isShowing()
                    && String.valueOf(shadowOf(d).getMessage()).contains("Términos y condiciones de uso");
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void cambioDeClaveForzadoAbreLasPreferencias() {
        // With cambioClave set to NO on the server, the login starts SettingsActivity and stores
        // cambioClave as false. The default of true in the check needs the key written, and the
        // list still loads.
        servidor.usuario("20111222").put("cambioClave", "NO");
        MainActivity main = iniciarMain();
        ingresarAna(main);
        // Reuses ProtocolosOnlineTest's helper to obtain the Intent of the next started activity.
        Intent siguiente = ProtocolosOnlineTest.esperarActividad(main);
        assertEquals(SettingsActivity.class.getName(), siguiente.getComponent().getClassName());
        assertFalse(login().getBoolean("cambioClave", true));
        esperarLista(main);
    }

    @Test
    public void terminosNoAceptadosYCambioDeClaveForzado_SiMuestraLaListaYAbreLasPreferencias() {
        servidor.usuario("30222333").put("cambioClave", "NO");
        MainActivity main = iniciarMain();
        ingresar(main, 0, 0, -1, "30222333", "juan1234");
        AlertDialog dialogo = esperarTerminos();
        // With both flags set, the list is shown while the terms dialog is still open. Accepting
        // then starts SettingsActivity and records SI.
        assertEquals(2, esperarLista(main).getAdapter().getCount());
        dialogo.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent siguiente = ProtocolosOnlineTest.esperarActividad(main);
        assertEquals(SettingsActivity.class.getName(), siguiente.getComponent().getClassName());
        esperar(() -> "SI".equals(servidor.usuario("30222333").get("terminosAceptados")));
    }
}
