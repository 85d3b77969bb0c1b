/*
 * Tests SettingsActivity. It checks what a patient and a doctor see there, and that changes made
 * there reach the test server after MainActivity receives the settings result. It also covers the
 * password dialog: its validation errors, a successful change and a server refusal. Each test
 * seeds a session with guardarLogin, and the patient and doctor cases differ in its arguments. The
 * "datosLogin" SharedPreferences hold the stored passwords and the cambioClave flag. Outcomes are
 * checked against the server's user map from servidor.usuario, against toasts through ultimoToast
 * and against the saved preferences.
 */
package com.brabelia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.widget.EditText;
import android.widget.ListAdapter;

import com.brabelia.activities.MainActivity;
import com.brabelia.activities.SettingsActivity;

import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

public class PreferenciasTest extends PruebaBase {

    private static SettingsActivity abrirAjustes() {
        SettingsActivity ajustes = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Tests wait until prefUserName exists before reading any preference, since that is when
        // the settings list is ready.
        esperar(() -> ajustes.findPreference("prefUserName") != null);
        return ajustes;
    }

    /** Taps the row of a preference in the settings list, as the user does. */
    private static void tocar(SettingsActivity ajustes, String clave) {
        // Idling first lets the list adapter reflect the latest preference hierarchy before rows
        // are searched.
        shadowOf(Looper.getMainLooper()).idle();
        ListAdapter adaptador = ajustes.getListView().getAdapter();
        for (int i = 0; i < adaptador.getCount(); i++) {
            if (clave.equals(((Preference) adaptador.getItem(i)).getKey())) {
                // A shadow item click acts like a tap, so the preference's own handling runs: it
                // either opens its dialog or toggles its checkbox.
                shadowOf(ajustes.getListView()).performItemClick(i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // A missing key fails the test here instead of silently clicking nothing.
        throw new AssertionError("No esta en la lista: " + clave);
    }

    /** Fills the password dialog, presses OK and returns the dialog shown last. */
    private static AlertDialog cambiarClave(AlertDialog dialogo, String anterior, String nueva, String confirmacion) {
        ((EditText) dialogo.findViewById(R.id.old_password)).setText(anterior);
        ((EditText) dialogo.findViewById(R.id.password)).setText(nueva);
        ((EditText) dialogo.findViewById(R.id.password_confirm)).setText(confirmacion);
        dialogo.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // After OK, the latest dialog may be a new password dialog reopened after a rejected
        // entry, or the progress dialog of a valid change.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static SharedPreferences login() {
        // Mode 0 is Context.MODE_PRIVATE.
        return app().getSharedPreferences("datosLogin", 0);
    }

    private static boolean marcado(SettingsActivity ajustes, String clave) {
        return ((CheckBoxPreference) ajustes.findPreference(clave)).isChecked();
    }

    /** From MainActivity's action bar to the settings screen, changes there, and back. */
    @Test
    public void pacienteVeSusDatosYAlVolverSeGuardanSusCambios() {
        guardarLogin("P", "D", "20111222", "ana1234", "");
        MainActivity main = iniciarMain();
        shadowOf(main).clickMenuItem(R.id.action_logged);
        IntentForResult pedido = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(SettingsActivity.class.getName(), pedido.intent.getComponent().getClassName());
        // The activity is built from the exact Intent MainActivity asked for, so any extras reach
        // it.
        SettingsActivity ajustes = Robolectric.buildActivity(SettingsActivity.class, pedido.intent).setup().get();
        esperar(() -> ajustes.findPreference("prefUserName") != null);

        Preference nombre = ajustes.findPreference("prefUserName");
        assertEquals("Gomez, Ana", nombre.getTitle().toString());
        assertEquals(main.getString(R.string.paciente), nombre.getSummary().toString());
        EditTextPreference email = (EditTextPreference) ajustes.findPreference("prefUserEmail");
        assertEquals("ana.gomez@correo.example", email.getText());
        assertEquals("3415551234", ((EditTextPreference) ajustes.findPreference("prefUserPhone")).getText());
        assertTrue(marcado(ajustes, "prefEmailEnabled"));
        assertFalse(marcado(ajustes, "prefEmailNewsEnabled"));
        assertTrue(marcado(ajustes, "prefSmsEnabled"));

        tocar(ajustes, "prefUserEmail");
        // Text is typed into the preference's EditText, and the dialog's positive button then
        // commits it as the new email.
        email.getEditText().setText("ana.nueva@correo.example");
        ((AlertDialog) email.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Each tap flips a checkbox. News goes from off to on and SMS from on to off, which the
        // server later shows as SI and NO.
        tocar(ajustes, "prefEmailNewsEnabled");
        tocar(ajustes, "prefSmsEnabled");
        ajustes.finish();
        // Even with RESULT_CANCELED and no data, MainActivity is expected to send the edited
        // settings, which the datos_actualizados toast confirms.
        shadowOf(main).receiveResult(pedido.intent, Activity.RESULT_CANCELED, null);

        Map<String, String> ana = servidor.usuario("20111222");
        esperar(() -> main.getString(R.string.datos_actualizados).equals(ultimoToast()));
        assertEquals("ana.nueva@correo.example", ana.get("email"));
        assertEquals("SI", ana.get("habilitaEnvioMail"));
        assertEquals("SI", ana.get("recibeNovedades"));
        assertEquals("NO", ana.get("habilitaEnvioSms"));
        // The phone was not edited and reaches the server unchanged.
        assertEquals("3415551234", ana.get("celular"));
    }

    @Test
    public void medicoVeSuPantallaYAlVolverSeGuardanSusCambios() {
        guardarLogin("M", "P", "4321", "medico1", "SANTA_FE");
        MainActivity main = iniciarMain();
        shadowOf(main).clickMenuItem(R.id.action_logged);
        IntentForResult pedido = shadowOf(main).getNextStartedActivityForResult();
        SettingsActivity ajustes = Robolectric.buildActivity(SettingsActivity.class, pedido.intent).setup().get();
        esperar(() -> ajustes.findPreference("prefUserName") != null);

        Preference nombre = ajustes.findPreference("prefUserName");
        assertEquals("Lopez, Carlos", nombre.getTitle().toString());
        assertEquals(main.getString(R.string.medico), nombre.getSummary().toString());
        assertEquals("carlos.lopez@correo.example", ((EditTextPreference) ajustes.findPreference("prefUserEmail")).getText());
        assertTrue(marcado(ajustes, "prefEmailEnabled"));
        assertTrue(marcado(ajustes, "prefEmailNewsEnabled"));
        // A doctor's screen has no phone or SMS preference, so findPreference returns null for
        // both.
        assertNull(ajustes.findPreference("prefUserPhone"));
        assertNull(ajustes.findPreference("prefSmsEnabled"));

        // Unticking email sending should give habilitaEnvioMail NO, while news and email stay as
        // they were.
        tocar(ajustes, "prefEmailEnabled");
        ajustes.finish();
        shadowOf(main).receiveResult(pedido.intent, Activity.RESULT_CANCELED, null);

        esperar(() -> main.getString(R.string.datos_actualizados).equals(ultimoToast()));
        Map<String, String> lopez = servidor.usuario("4321");
        assertEquals("NO", lopez.get("habilitaEnvioMail"));
        assertEquals("SI", lopez.get("recibeNovedades"));
        assertEquals("carlos.lopez@correo.example", lopez.get("email"));
    }

    /** Without the cambioClave flag the password dialog opens by itself; each bad entry toasts and reopens it. */
    @Test
    public void sinCambioClaveSeAbreElDialogoQueRechazaEntradasInvalidas() {
        guardarLogin("P", "D", "20111222", "ana1234", "");
        // Removing cambioClave before settings open is what triggers the forced password dialog
        // and the debe_cambiar_clave toast.
        login().edit().remove("cambioClave").commit();
        SettingsActivity ajustes = abrirAjustes();
        assertEquals(ajustes.getString(R.string.debe_cambiar_clave), ultimoToast());
        AlertDialog dialogo = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialogo.isShowing());

        // Each row holds the old password, the new one, the confirmation and the expected toast's
        // string id. The cases are an empty new password, a wrong old one, a new one equal to the
        // old and a confirmation that differs.
        Object[][] casos = {
            {"ana1234", "", "", R.string.preferences_password_length_error},
            {"otra123", "nueva99", "nueva99", R.string.preferences_password_wrong_error},
            {"ana1234", "ana1234", "ana1234", R.string.preferences_password_same_password_error},
            {"ana1234", "nueva99", "nueva98", R.string.preferences_passwords_do_not_match},
        };
        for (Object[] caso : casos) {
            AlertDialog otro = cambiarClave(dialogo, (String) caso[0], (String) caso[1], (String) caso[2]);
            assertEquals(ajustes.getString((Integer) caso[3]), ultimoToast());
            // Each rejected entry leaves a newly shown dialog, not the same one, so the loop
            // carries that new dialog into the next case.
            assertNotSame(dialogo, otro);
            assertTrue(otro.isShowing());
            dialogo = otro;
        }
        // No rejected entry may reach the server's update endpoint or change the stored password.
        assertTrue(servidor.peticiones().stream().noneMatch(p -> p.contains("DatosActualizar")));
        assertEquals("ana1234", servidor.usuario("20111222").get("clave"));
    }

    @Test
    public void cambioDeClaveValidoLlegaAlServidorYQuedaGuardado() {
        guardarLogin("M", "P", "4321", "medico1", "SANTA_FE");
        SettingsActivity ajustes = abrirAjustes();
        tocar(ajustes, "prefPasswordUser");
        // On valid input the dialog returned by cambiarClave is the task's progress dialog, not a
        // reopened password dialog.
        AlertDialog progreso = cambiarClave((AlertDialog) ShadowDialog.getLatestDialog(), "medico1", "medico2", "medico2");
        // ActualizarPasswordTask shows its own dialog while it runs
        assertEquals(ajustes.getString(R.string.dialogo_actualizando_password), shadowOf(progreso).getMessage().toString());

        esperar(() -> ajustes.getString(R.string.clave_actualizada).equals(ultimoToast()));
        // The progress dialog is gone by the time the success toast shows.
        assertFalse(progreso.isShowing());
        assertEquals("medico2", servidor.usuario("4321").get("clave"));
        assertEquals("medico2", login().getString("claveLogeado", ""));
        assertEquals("medico2", login().getString("clave", ""));
        // After success both stored passwords hold the new value, and cambioClave is set; the
        // absence of that flag is what forces the dialog in the test above.
        assertTrue(login().getBoolean("cambioClave", false));
    }

    @Test
    public void errorDelServidorAlCambiarLaClaveLlegaAAnular() {
        guardarLogin("P", "D", "20111222", "ana1234", "");
        SettingsActivity ajustes = abrirAjustes();
        // The password was changed elsewhere: the server refuses the one stored here
        servidor.usuario("20111222").put("clave", "cambiada1");
        tocar(ajustes, "prefPasswordUser");
        cambiarClave((AlertDialog) ShadowDialog.getLatestDialog(), "ana1234", "nueva99", "nueva99");

        // Waiting for both the request and the error toast shows that the change was sent and
        // refused, not skipped.
        esperar(() -> servidor.peticiones().stream().anyMatch(p -> p.contains("DatosActualizar"))
                && ajustes.getString(R.string.error).equals(ultimoToast()));
        assertEquals("cambiada1", servidor.usuario("20111222").get("clave"));
        // A refused change leaves the locally stored password as it was.
        assertEquals("ana1234", login().getString("claveLogeado", ""));
    }
}
