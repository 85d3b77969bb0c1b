/*
 * Tests the forgotten-password form end to end through MainActivity and the server from
 * PruebaBase. formulario opens the form, elegir sets its spinners, blanquear submits a number and
 * waits for the outcome, and verExito checks the success dialog. Each test then compares the
 * toasts, the dialog text or the server state with what the reply should produce.
 */
package com.brabelia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.brabelia.activities.MainActivity;
import com.brabelia.fragments.BlanqueoClaveFragment;
import com.brabelia.fragments.IngresoFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Forgotten password: BlanqueoClaveFragment from the login screen's olvido_clave, against the weblab stand-in. */
public class BlanqueoClaveTest extends PruebaBase {

    /**
     * Set by formulario, so each test must call it before using the other helpers.
     */
    private MainActivity main;

    /** Not logged in: drawer Resultados, the online icon gives the login screen, whose olvido_clave opens the form. */
    private View formulario() {
        main = iniciarMain();
        abrirResultadosOnline(main);
        esperar(() -> fragmentoActual(main) instanceof IngresoFragment && fragmentoActual(main).getView() != null);
        fragmentoActual(main).getView().findViewById(R.id.olvido_clave).performClick();
        esperar(() -> fragmentoActual(main) instanceof BlanqueoClaveFragment && fragmentoActual(main).getView() != null);
        return fragmentoActual(main).getView();
    }

    private static void elegir(View formulario, int combo, int posicion) {
        ((Spinner) formulario.findViewById(combo)).setSelection(posicion);
        // Idling the main looper lets the spinner's selection listener run, so the dependent
        // combos are shown or hidden before the next step.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types the number, taps the button and waits for the reply's toast; null when a dialog came instead. */
    private String blanquear(View formulario, String numero) {
        ((EditText) formulario.findViewById(R.id.editNumero)).setText(numero);
        // Clearing earlier toasts keeps a previous reply from ending the wait at once.
        ShadowToast.reset();
        formulario.findViewById(R.id.boton_blanqueo).performClick();
        // ProgressDialog is a subclass of AlertDialog, so without this exclusion a progress dialog
        // would count as the reply's dialog and end the wait early.
        esperar(() -> ultimoToast() != null || ShadowAlertDialog.getLatestAlertDialog() instanceof AlertDialog
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        return ultimoToast();
    }

    private void verExito(String email, String telefono) {
        AlertDialog dialogo = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialogo.isShowing());
        assertEquals(main.getString(R.string.blanqueo_clave_exitoso_email_sms, email, telefono),
                shadowOf(dialogo).getMessage().toString());
        // After the dialog the app goes back to the login screen on its own, and this wait
        // confirms it.
        esperar(() -> fragmentoActual(main) instanceof IngresoFragment);
    }

    @Test
    public void pacienteRecibeLaClaveNueva() {
        View formulario = formulario();
        blanquear(formulario, "20111222");
        verExito("a*******z@correo.example", "******1234");
        // After the reset, the user's cambioClave on the server is NO.
        assertEquals("NO", servidor.usuario("20111222").get("cambioClave"));
    }

    @Test
    public void medicoProvincialRecibeLaClaveNueva() {
        View formulario = formulario();
        elegir(formulario, R.id.combo1, 1);
        elegir(formulario, R.id.combo2, 1);
        // Choosing position 1 in both of the first two combos is what makes the third combo
        // appear.
        assertEquals(View.VISIBLE, formulario.findViewById(R.id.combo3).getVisibility());
        elegir(formulario, R.id.combo3, 19);
        blanquear(formulario, "4321");
        verExito("c**********z@correo.example", "******9876");
    }

    @Test
    public void erroresDelServidorSeAvisanYQuedaElFormulario() {
        View formulario = formulario();
        String error = main.getString(R.string.error) + ": ";
        assertEquals(error + main.getString(R.string.ERROR_RESETEANDO_SIN_DATOS_PACIENTE), blanquear(formulario, "30222333"));

        // The doctor's matricula under another province is no user: the province is sent
        elegir(formulario, R.id.combo1, 1);
        elegir(formulario, R.id.combo2, 1);
        elegir(formulario, R.id.combo3, 11);
        assertEquals(error + main.getString(R.string.ERROR_RESETEANDO_CLAVE), blanquear(formulario, "4321"));

        // Clearing this user's e-mail on the server is what leads to the error checked below.
        servidor.usuario("8765").put("email", "");
        elegir(formulario, R.id.combo1, 2);
        elegir(formulario, R.id.combo2, 0);
        assertEquals(error + main.getString(R.string.ERROR_RESETEANDO_SIN_DATOS_MEDICO), blanquear(formulario, "8765"));
        // After three errors in a row, the form is still the current screen.
        assertTrue(fragmentoActual(main) instanceof BlanqueoClaveFragment);
    }

    @Test
    public void numeroVacioAvisaYNoEnviaNada() {
        View formulario = formulario();
        int enviadas = servidor.peticiones().size();
        // A number made of just a space counts as empty: the app shows its own toast, and the
        // request count stays the same.
        assertEquals(main.getString(R.string.debe_ingresar_documento), blanquear(formulario, " "));
        assertEquals(enviadas, servidor.peticiones().size());
    }
}
