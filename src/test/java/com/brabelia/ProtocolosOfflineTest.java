/*
 * Tests saved results, reached through Resultados and the dialog's saved icon. The list shows only
 * saved protocols whose PDF is still on the device. The row options Ver, Enviar and Borrar open,
 * attach or delete that PDF. guardarDos reuses helpers from ProtocolosOnlineTest and IngresoTest
 * to log in and download two rows, and it sets main for the other helpers. guardarDos or
 * iniciarMain must therefore run before abrirGuardados. The database is checked directly through
 * ProtocolosDataSource.
 */
package com.brabelia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;

import com.brabelia.activities.MainActivity;
import com.brabelia.fragments.InicioFragment;
import com.brabelia.fragments.ListaProtocolosOfflineFragment;
import com.brabelia.sqlite.ProtocolosDataSource;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class ProtocolosOfflineTest extends PruebaBase {

    /**
     * Holds the activity for one test; guardarDos or the test itself assigns it before any helper
     * reads it.
     */
    private MainActivity main;

    /** Saves Ana's rows 1 (1-1003-1) and 2 (2-1002-1) with Descargar from the online list. */
    private void guardarDos() {
        main = ProtocolosOnlineTest.listaDeAna();
        ListView lista = IngresoTest.esperarLista(main);
        ProtocolosOnlineTest.descargar(lista, 1);
        ProtocolosOnlineTest.descargar(lista, 2);
    }

    /** Resultados, then the dialog's saved icon. */
    private ListaProtocolosOfflineFragment abrirGuardados() {
        main.onNavigationDrawerItemSelected(0);
        // The test waits until the chooser is showing, so the click reaches the dialog just opened
        // rather than an older one.
        esperar(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().findViewById(R.id.icono_guardado_layout).performClick();
        esperar(() -> fragmentoActual(main) instanceof ListaProtocolosOfflineFragment);
        return (ListaProtocolosOfflineFragment) fragmentoActual(main);
    }

    private ListView listaGuardada(int filas) {
        abrirGuardados();
        // Waiting for the laid-out child count, not just the adapter count, ensures that
        // getChildAt and textos see real rows.
        esperar(() -> ((ListView) main.findViewById(R.id.listViewProtocolosOffline)).getChildCount() == filas);
        return (ListView) main.findViewById(R.id.listViewProtocolosOffline);
    }

    @Test
    public void listaLosGuardadosCuyoPdfSigueEnElDispositivo() {
        guardarDos();
        // The PDF of 2-1002-1 is deleted while its database row stays, so only one row should be
        // listed.
        assertTrue(ProtocolosOnlineTest.pdfGuardado("2-1002-1.pdf").delete());
        ListView lista = listaGuardada(1);
        assertEquals(1, lista.getAdapter().getCount());
        assertTrue(textos(lista).toString(), textos(lista).contains("Protocolo: 001-0001003"));
        assertTrue(textos(lista).toString(), textos(lista).contains("Médico: Lopez, Carlos"));
    }

    @Test
    public void verAbreElPdfGuardado() throws Exception {
        guardarDos();
        // Row 1 is 2-1002-1, since row 0 holds protocol 001-0001003, as the Borrar test shows.
        ProtocolosOnlineTest.tocarOpcion(listaGuardada(2), 1, "Ver");
        Intent ver = ProtocolosOnlineTest.esperarActividad(main);
        assertEquals(Intent.ACTION_VIEW, ver.getAction());
        assertEquals("application/pdf", ver.getType());
        ProtocolosOnlineTest.assertPdf(ver.getData(), "2-1002-1.pdf");
    }

    @Test
    public void enviarAdjuntaElPdfGuardado() throws Exception {
        guardarDos();
        ProtocolosOnlineTest.tocarOpcion(listaGuardada(2), 0, "Enviar");
        Intent selector = ProtocolosOnlineTest.esperarActividad(main);
        assertEquals(Intent.ACTION_CHOOSER, selector.getAction());
        // The chooser wraps the ACTION_SEND Intent in its EXTRA_INTENT extra.
        Intent correo = selector.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, correo.getAction());
        ProtocolosOnlineTest.assertPdf(correo.getParcelableExtra(Intent.EXTRA_STREAM), "1-1003-1.pdf");
    }

    @Test
    public void borrarLoQuitaDeLaBaseYDeLaLista() {
        guardarDos();
        ListView lista = listaGuardada(2);
        ProtocolosOnlineTest.tocarOpcion(lista, 0, "Borrar");
        // Both the adapter count and the laid-out rows must drop to one before the texts are read.
        esperar(() -> lista.getAdapter().getCount() == 1 && lista.getChildCount() == 1);
        assertFalse(textos(lista).toString(), textos(lista).contains("Protocolo: 001-0001003"));
        assertTrue(textos(lista).toString(), textos(lista).contains("Protocolo: 002-0001002"));
        AlertDialog aviso = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(String.valueOf(Shadows.shadowOf(aviso).getMessage()).endsWith("eliminado correctamente."));

        ProtocolosDataSource datos = new ProtocolosDataSource(app());
        datos.open();
        // The arguments 1, 1003 and 1 match the parts of the removed file name 1-1003-1.
        assertNull(datos.getProtocolo(1, 1003, 1));
        assertEquals(1, datos.getProtocolosGuardados().size());
        datos.close();

        // The list's menu now reads the new rows: Enviar on row 0 attaches the one left
        ProtocolosOnlineTest.tocarOpcion(lista, 0, "Enviar");
        Intent selector = ProtocolosOnlineTest.esperarActividad(main);
        Intent correo = selector.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(correo.getStringExtra(Intent.EXTRA_SUBJECT).endsWith("2-1002-1.pdf"));
    }

    @Test
    public void sinGuardadosAvisaYOkVuelveAlInicio() {
        main = iniciarMain();
        abrirGuardados();
        esperar(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog aviso = ShadowAlertDialog.getLatestAlertDialog();
        // With nothing saved, a message dialog replaces the list, and its OK button returns to the
        // start screen.
        assertEquals(app().getString(R.string.no_posee_resultados), String.valueOf(Shadows.shadowOf(aviso).getMessage()));
        aviso.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        esperar(() -> fragmentoActual(main) instanceof InicioFragment);
    }
}
