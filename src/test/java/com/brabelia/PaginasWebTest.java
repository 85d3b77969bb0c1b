/*
 * Tests the drawer's web pages, Indicaciones, Preparación and Novedades. It checks the URL each
 * WebView loads from the test server and the cantidad parameter that only a large screen adds. It
 * also checks how the WebViewClient handles links. A page link loads in place. A PDF link is
 * downloaded to external storage and opened with an ACTION_VIEW Intent. A failed download shows an
 * error dialog instead. The permissions granted before each test keep MainActivity's startup
 * request out of the way.
 */
package com.brabelia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.Manifest;
import android.content.Intent;
import android.os.Environment;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.brabelia.activities.MainActivity;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

public class PaginasWebTest extends PruebaBase {

    /** The user has granted what MainActivity asks for at start, so no permission screen opens. */
    @Before
    public void permitir() {
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /** Opens a drawer option and returns the page's WebView. */
    private static WebView abrir(MainActivity main, int opcion, int idWebView) {
        // The drawer item handler is called directly, bypassing the drawer's UI.
        main.onNavigationDrawerItemSelected(opcion);
        // The fragment's view and its WebView appear asynchronously, so the test waits for both
        // before the cast.
        esperar(() -> fragmentoActual(main).getView() != null && fragmentoActual(main).getView().findViewById(idWebView) != null);
        return (WebView) fragmentoActual(main).getView().findViewById(idWebView);
    }

    private static String cargada(WebView webView) {
        // The shadow records the last URL given to the WebView; no page is actually rendered.
        return shadowOf(webView).getLastLoadedUrl();
    }

    @Test
    public void cadaPaginaCargaSuDireccionYNovedadesSinCantidadEnUnTelefono() {
        MainActivity main = iniciarMain();
        String base = servidor.url();
        assertEquals(base + "dispositivoMovilHtmlParser.html?url=pacientes/guia-pacientes/indicaciones/",
                cargada(abrir(main, 1, R.id.webViewIndicaciones)));
        assertEquals(base + "dispositivoMovilHtmlParser.html?url=pacientes/guia-pacientes/preparacion-extraccion-sangre/",
                cargada(abrir(main, 2, R.id.webViewDocumentacion)));
        // On the default phone configuration the Novedades URL carries no cantidad parameter.
        assertEquals(base + "dispositivoMovilNovedades.html", cargada(abrir(main, 4, R.id.webViewNovedades)));
    }

    @Test
    @Config(qualifiers = "large")
    public void novedadesPideDiezEnUnaPantallaGrande() {
        MainActivity main = iniciarMain();
        assertEquals(servidor.url() + "dispositivoMovilNovedades.html?cantidad=10",
                cargada(abrir(main, 4, R.id.webViewNovedades)));
    }

    @Test
    public void elLinkAlPdfDeIndicacionesLoDescargaYLoAbre() throws Exception {
        MainActivity main = iniciarMain();
        WebView webView = abrir(main, 1, R.id.webViewIndicaciones);
        WebViewClient cliente = shadowOf(webView).getWebViewClient();

        // A page link stays in the WebView
        String otraPagina = servidor.url() + "dispositivoMovilNovedades.html";
        // A return of true means the client handled the URL itself, here by loading it into the
        // same WebView, as cargada then shows.
        assertTrue(cliente.shouldOverrideUrlLoading(webView, otraPagina));
        assertEquals(otraPagina, cargada(webView));

        // The PDF link that the indications page holds
        String pagina;
        // The indications page is fetched straight from the test server, so the PDF link under
        // test is the one the page really holds.
        try (InputStream in = new URL(servidor.url()
                + "dispositivoMovilHtmlParser.html?url=pacientes/guia-pacientes/indicaciones/").openStream()) {
            pagina = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // The group captures the first href value that ends in .pdf.
        Matcher link = Pattern.compile("href=\"([^\"]+\\.pdf)\"").matcher(pagina);
        assertTrue(pagina, link.find());
        assertTrue(cliente.shouldOverrideUrlLoading(webView, link.group(1)));

        Intent[] abrir = new Intent[1];
        esperar(() -> (abrir[0] = siguienteActividad(main)) != null);
        File archivo = new File(Environment.getExternalStorageDirectory(), "Hidalgo/recoleccion-orina-24-horas.pdf");
        assertEquals(Intent.ACTION_VIEW, abrir[0].getAction());
        assertEquals("application/pdf", abrir[0].getType());
        assertEquals(archivo.getAbsolutePath(), abrir[0].getData().getPath());
        // ISO_8859_1 maps each byte to one char, so the binary file decodes without errors and its
        // first bytes can be compared with the %PDF signature.
        assertTrue(new String(Files.readAllBytes(archivo.toPath()), StandardCharsets.ISO_8859_1).startsWith("%PDF"));
    }

    @Test
    public void unaDescargaFallidaMuestraElErrorAlGuardar() {
        MainActivity main = iniciarMain();
        WebView webView = abrir(main, 1, R.id.webViewIndicaciones);
        String pdf = servidor.url() + "documentos/recoleccion-orina-24-horas.pdf";
        // The PDF URL is built while the server is running, and the server is then stopped so the
        // download cannot connect.
        servidor.stop();
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, pdf);

        // The progress dialog shown first is an AlertDialog too: wait for the error's
        esperar(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).startsWith(main.getString(R.string.error_saving)));
        AlertDialog dialogo = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialogo.isShowing());
        // A failed download must not start a viewer.
        assertNull(siguienteActividad(main));
    }
}
