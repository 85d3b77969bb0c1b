/*
 * Tests the suggestions screen. A typed text becomes an email chooser whose recipient comes from
 * the server, and a server that cannot be reached leads to an error toast with no activity
 * started. Permissions are granted before each test so that MainActivity goes straight to its
 * first screen.
 */
package com.brabelia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.brabelia.activities.MainActivity;
import com.brabelia.fragments.SugerenciasFragment;

import org.junit.Before;
import org.junit.Test;

public class SugerenciasTest extends PruebaBase {

    /** The user has granted what MainActivity asks for at start, so no permission screen opens. */
    @Before
    public void permitir() {
        // Without these grants MainActivity would start a permission request, and that request
        // would be the first started intent the tests read.
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    private static View abrirSugerencias(MainActivity main) {
        // Drawer item 5 opens SugerenciasFragment. The wait covers both the fragment and its view,
        // since the view is created after the fragment is attached.
        main.onNavigationDrawerItemSelected(5);
        esperar(() -> fragmentoActual(main) instanceof SugerenciasFragment && fragmentoActual(main).getView() != null);
        View vista = fragmentoActual(main).getView();
        ((EditText) vista.findViewById(R.id.editSugerencia)).setText("Mas horarios los sabados");
        return vista;
    }

    @Test
    public void enviarArmaUnEmailALaDireccionDelServidorConElTexto() {
        MainActivity main = iniciarMain();
        abrirSugerencias(main).findViewById(R.id.boton_enviar_sugerencia).performClick();
        Intent[] chooser = new Intent[1];
        // The lambda stores each intent it fetches in the array so the test can inspect the one
        // that ended the wait.
        esperar(() -> (chooser[0] = siguienteActividad(main)) != null);

        assertEquals(Intent.ACTION_CHOOSER, chooser[0].getAction());
        Intent email = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        // The recipient must be exactly one address, the one the server answers with.
        assertArrayEquals(new String[]{"sugerencias@laboratorio.example"}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Mas horarios los sabados", email.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void conElServidorCaidoMuestraElError() {
        MainActivity main = iniciarMain();
        View vista = abrirSugerencias(main);
        // Stopping the server after the screen is open means only the request made by the send
        // click fails.
        servidor.stop();
        vista.findViewById(R.id.boton_enviar_sugerencia).performClick();
        esperar(() -> ultimoToast() != null);
        // The toast text is passed as the assertion message, so a failure shows what was actually
        // displayed.
        assertTrue(ultimoToast(), ultimoToast().startsWith(main.getString(R.string.error) + ": "));
        // Null here means no chooser or other activity was started.
        assertNull(siguienteActividad(main));
    }
}
