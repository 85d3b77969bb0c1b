/*
 * Tests the online results list for a logged-in user, driving it through the same paths a user
 * would take. Each test stores a login in preferences and opens the list through the drawer, then
 * works the row menus. It checks the requests the local WeblabServer recorded, the PDF files
 * written under the Hidalgo folder of external storage, the intents started and the row saved to
 * SQLite. The helpers lean on PruebaBase.esperar, because the list, the downloads and the dialogs
 * all arrive asynchronously.
 */
package com.brabelia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.brabelia.activities.MainActivity;
import com.brabelia.dto.DtoProtocolo;
import com.brabelia.fragments.InicioFragment;
import com.brabelia.sqlite.ProtocolosDataSource;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;

public class ProtocolosOnlineTest extends PruebaBase {

    /** Clicks the swipe-menu item with this title beside the row at this position. */
    static void tocarOpcion(ListView lista, int fila, String titulo) {
        // ListView keeps child views only for visible rows, so the row is scrolled into view
        // first. Its child index is then the position minus the first visible one; for example,
        // row 2 with row 1 first visible is child 1.
        lista.setSelection(fila);
        esperar(() -> lista.getChildAt(fila - lista.getFirstVisiblePosition()) != null);
        ViewGroup contenedor = (ViewGroup) lista.getChildAt(fila - lista.getFirstVisiblePosition());
        // The container holds the app's row view followed by the menu item TextViews, so the item
        // is found by comparing its title text.
        for (int i = 0; i < contenedor.getChildCount(); i++) {
            View vista = contenedor.getChildAt(i);
            if (vista instanceof TextView && titulo.equals(((TextView) vista).getText().toString())) {
                vista.performClick();
                return;
            }
        }
        // Reached when no child carries the title, so a missing menu item fails the test here
        // rather than later with a timeout.
        fail("Sin opcion " + titulo + " en la fila " + fila);
    }

    /** Ana's stored login, then Resultados online: her list (row 0 pending 3-1004, row 1 is 1-1003-1). */
    static MainActivity listaDeAna() {
        // Patient "P", document type "D", number and password, with an empty provincia.
        guardarLogin("P", "D", "20111222", "ana1234", "");
        MainActivity main = iniciarMain();
        abrirResultadosOnline(main);
        return main;
    }

    static File pdfGuardado(String nombre) {
        return new File(Environment.getExternalStorageDirectory(), "Hidalgo/" + nombre);
    }

    static void assertPdf(Uri uri, String nombre) throws Exception {
        // The URI must point at the expected file under Hidalgo, and that file must start with the
        // PDF header.
        assertEquals(pdfGuardado(nombre).getAbsolutePath(), uri.getPath());
        // ISO-8859-1 maps every byte to one char, so decoding any file contents succeeds before
        // the prefix check.
        assertTrue(new String(Files.readAllBytes(new File(uri.getPath()).toPath()), "ISO-8859-1").startsWith("%PDF"));
    }

    /** The next activity started, past MainActivity's permission request. */
    static Intent esperarActividad(MainActivity main) {
        // The one-element array lets the lambda keep the intent it fetched. Each call consumes one
        // started intent, so a permission request is dropped and polling continues until a
        // different one comes.
        Intent[] siguiente = new Intent[1];
        esperar(() -> (siguiente[0] = siguienteActividad(main)) != null
                && !"android.content.pm.action.REQUEST_PERMISSIONS".equals(siguiente[0].getAction()));
        return siguiente[0];
    }

    /** Clicks Descargar on the row and waits for the saved message, which it closes. */
    static void descargar(ListView lista, int fila) {
        tocarOpcion(lista, fila, "Descargar");
        esperar(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            // Only a dialog that is still showing and whose message ends with the saved text
            // counts, so an older dialog cannot satisfy the wait.
            return d != null && d.isShowing()
                    && String.valueOf(Shadows.shadowOf(d).getMessage()).endsWith("guardado correctamente.");
        });
        // Closing the message keeps it from matching a later wait on the latest dialog.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
    }

    @Test
    public void resultadosConLoginGuardadoTraeLaLista() {
        MainActivity main = listaDeAna();
        ListView lista = IngresoTest.esperarLista(main);
        assertEquals(4, lista.getAdapter().getCount());
        // The list is the first request the server receives after login.
        assertTrue(servidor.peticiones().get(0).startsWith("/weblab/dispositivoMovilProtocolosXml.html"));
    }

    @Test
    public void resultadosConClaveGuardadaVencidaAvisaYCierraLaSesion() {
        // A user whose stored password "vieja" the server rejects.
        guardarLogin("M", "P", "4321", "vieja", "SANTA_FE");
        MainActivity main = iniciarMain();
        IngresoTest.abrirResultadosOnline(main);
        esperar(() -> ultimoToast() != null);
        assertEquals("Error: " + app().getString(R.string.ERROR_CLAVE_INCORRECTA), ultimoToast());
        // The default of true means a missing key also fails, so logout must write false
        // explicitly.
        assertFalse(IngresoTest.login().getBoolean("estaLogeado", true));
        esperar(() -> fragmentoActual(main) instanceof InicioFragment);
    }

    @Test
    public void verDescargaElPdfYLoAbre() throws Exception {
        MainActivity main = listaDeAna();
        ListView lista = IngresoTest.esperarLista(main);

        // A pending row's only item does nothing: the list and one download reach the server
        tocarOpcion(lista, 0, "En Proceso");
        tocarOpcion(lista, 1, "Ver");
        Intent ver = esperarActividad(main);
        assertEquals(Intent.ACTION_VIEW, ver.getAction());
        assertEquals("application/pdf", ver.getType());
        assertPdf(ver.getData(), "1-1003-1.pdf");
        assertEquals(2, servidor.peticiones().size());
        // The download names row 1 by origen 1, protocolo 1003 and nroEnvio 1.
        assertTrue(servidor.peticiones().get(1).contains("origen=1&protocolo=1003&nroEnvio=1"));
    }

    @Test
    public void enviarAdjuntaElPdfAUnCorreo() throws Exception {
        MainActivity main = listaDeAna();
        tocarOpcion(IngresoTest.esperarLista(main), 2, "Enviar");
        Intent selector = esperarActividad(main);
        assertEquals(Intent.ACTION_CHOOSER, selector.getAction());
        // The chooser wraps the real send intent in EXTRA_INTENT.
        Intent correo = selector.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, correo.getAction());
        assertTrue(correo.getStringExtra(Intent.EXTRA_SUBJECT).endsWith("002-0001002-1"));
        assertPdf(correo.getParcelableExtra(Intent.EXTRA_STREAM), "2-1002-1.pdf");
    }

    @Test
    public void descargarGuardaElPdfYSuFila() throws Exception {
        MainActivity main = listaDeAna();
        descargar(IngresoTest.esperarLista(main), 1);
        assertPdf(Uri.fromFile(pdfGuardado("1-1003-1.pdf")), "1-1003-1.pdf");

        // The database must be opened before the query and closed afterwards; the row is looked up
        // by origen, protocolo and nroEnvio (1, 1003, 1).
        ProtocolosDataSource datos = new ProtocolosDataSource(app());
        datos.open();
        DtoProtocolo guardado = datos.getProtocolo(1, 1003, 1);
        datos.close();
        assertNotNull(guardado);
        assertEquals("Gomez, Ana", guardado.getPaciente());
        assertEquals("Lopez, Carlos", guardado.getMedico());
        assertEquals("25/06/2024", guardado.getFechaEntrega());
        assertEquals("P", guardado.getTipoUsuario());
    }
}
