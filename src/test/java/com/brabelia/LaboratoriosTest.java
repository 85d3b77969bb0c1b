/*
 * Tests the laboratory list that drawer option 3 opens. With a last known location, the three
 * centres are ordered by distance and labelled with it. Without one, they come in name order under
 * a different heading, and a later fix still reaches the detail view. A stopped server or an empty
 * XML leads to ServicioNoDisponibleFragment. Each test calls gps() before iniciarMain, so the
 * permission and any fix are in place when the list is built. Photo downloads are checked through
 * the request log that servidor keeps.
 */
package com.brabelia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.brabelia.activities.MainActivity;
import com.brabelia.fragments.LaboratorioFragment;
import com.brabelia.fragments.ListaLaboratoriosFragment;
import com.brabelia.fragments.ServicioNoDisponibleFragment;
import com.brabelia.weblab.WeblabServer;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowLocationManager;

public class LaboratoriosTest extends PruebaBase {

    /** The device's location manager, with the location permission granted. */
    private static ShadowLocationManager gps() {
        // Without this grant, the code under test would not be allowed to read a location from the
        // shadow manager.
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        return shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE));
    }

    private static Location ubicacion(double latitud, double longitud) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(latitud);
        l.setLongitude(longitud);
        // A new Location's time is zero, so it is stamped with the current time to make the fix
        // look fresh.
        l.setTime(System.currentTimeMillis());
        return l;
    }

    private static ListView abrirLaboratorios(MainActivity main) {
        main.onNavigationDrawerItemSelected(3);
        // Waits until the list fragment is current and the ListView has laid out exactly three
        // rows, so callers can read getChildAt(0) to getChildAt(2).
        esperar(() -> fragmentoActual(main) instanceof ListaLaboratoriosFragment
                && main.findViewById(R.id.listViewCentros) != null
                && ((ListView) main.findViewById(R.id.listViewCentros)).getChildCount() == 3);
        return (ListView) main.findViewById(R.id.listViewCentros);
    }

    private static String encabezado(MainActivity main) {
        return ((TextView) main.findViewById(R.id.textoBarraListaCentros)).getText().toString();
    }

    private static List<String> detalleAlTocar(MainActivity main, ListView lista, int fila) {
        // The click goes through the ListView's shadow, and idling the main looper then runs the
        // switch to LaboratorioFragment before the assert.
        shadowOf(lista).performItemClick(fila);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(fragmentoActual(main) instanceof LaboratorioFragment);
        return textos(fragmentoActual(main).getView());
    }

    @Test
    public void conUbicacionVanDelMasCercanoAlMasLejanoConSuFotoYDetalle() {
        gps().setLastKnownLocation(LocationManager.GPS_PROVIDER, ubicacion(-32.9125, -60.6855));
        MainActivity main = iniciarMain();
        ListView lista = abrirLaboratorios(main);

        assertEquals(main.getString(R.string.laboratorios_por_cercania), encabezado(main));
        // In a list row the distance text starts with a space, while the detail view shows the
        // same distance without one.
        assertEquals(Arrays.asList("Sede Norte", "Av. Alberdi 820, Rosario", " a 72 mts"), textos(lista.getChildAt(0)));
        assertEquals(Arrays.asList("Sede Central", "Av. Pellegrini 1450, Rosario", " a 5 kms"), textos(lista.getChildAt(1)));
        assertEquals(Arrays.asList("Sede Funes", "Hipolito Yrigoyen 1900, Funes", " a 11 kms"), textos(lista.getChildAt(2)));
        // Centre 1 has a bundled picture; the others are fetched from the server
        esperar(() -> servidor.peticiones().stream().filter(p -> p.contains("descargarFotoCentro.html?imagen=centro_2_")
                || p.contains("descargarFotoCentro.html?imagen=centro_3_")).count() == 2);
        // This is checked only after both remote photos were requested, so the bundled picture for
        // centre 1 was given a fair chance to be fetched and was not.
        assertTrue(servidor.peticiones().stream().noneMatch(p -> p.contains("imagen=centro_1_")));

        assertEquals(Arrays.asList("Sede Norte", "Av. Alberdi 820, Rosario", "a 72 mts"), detalleAlTocar(main, lista, 0));
    }

    @Test
    public void sinUbicacionVanPorNombreYElDetalleUsaLaQueLlegaDespues() {
        ShadowLocationManager gps = gps();
        MainActivity main = iniciarMain();
        ListView lista = abrirLaboratorios(main);

        assertEquals(main.getString(R.string.centros), encabezado(main));
        // Without a fix, the distance text of each row is empty and the names run alphabetically.
        assertEquals(Arrays.asList("Sede Central", "Av. Pellegrini 1450, Rosario", ""), textos(lista.getChildAt(0)));
        assertEquals("Sede Funes", textos(lista.getChildAt(1)).get(0));
        assertEquals("Sede Norte", textos(lista.getChildAt(2)).get(0));

        // The device gets a fix while the list is shown
        gps.simulateLocation(ubicacion(-32.9185, -60.8085));
        // Idling delivers the simulated fix to any listeners the app registered before the row is
        // tapped.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> detalle = detalleAlTocar(main, lista, 1);
        assertEquals("Sede Funes", detalle.get(0));
        // The pattern fixes only the shape, "a", two digits and "mts", and leaves the exact
        // distance to the app's own calculation.
        assertTrue(detalle.get(2), detalle.get(2).matches("a \\d{2} mts"));
    }

    /** Laboratorios when the list does not come: the text of the service-unavailable screen. */
    private static String servicioNoDisponible() {
        MainActivity main = iniciarMain();
        main.onNavigationDrawerItemSelected(3);
        esperar(() -> fragmentoActual(main) instanceof ServicioNoDisponibleFragment);
        // Idling after the fragment appears lets its view be filled before codigoError is read.
        shadowOf(Looper.getMainLooper()).idle();
        return ((TextView) fragmentoActual(main).getView().findViewById(R.id.codigoError)).getText().toString();
    }

    @Test
    public void errorDelServidorMuestraServicioNoDisponible() {
        // With the server stopped, the list request fails at the connection.
        servidor.stop();
        String texto = servicioNoDisponible();
        assertTrue(texto, texto.startsWith(app().getString(R.string.error_conectando_laboratorios)));
    }

    @Test
    public void unaRespuestaDeErrorMuestraSuTexto() throws Exception {
        servidor.stop();
        // The XML with only an empty weblab root gives the replacement server no centres to serve.
        File sinCentros = File.createTempFile("weblab", ".xml");
        sinCentros.deleteOnExit();
        Files.write(sinCentros.toPath(), "<weblab/>".getBytes());
        // Port 0 lets the system pick a free port, so weblab.url is pointed at the new server's
        // address on the next line.
        servidor = WeblabServer.start(0, sinCentros.getPath());
        System.setProperty("weblab.url", servidor.url());
        // The expected text is a newline followed by the error code that the empty data produces.
        assertEquals("\nERROR_SIN_DATOS", servicioNoDisponible());
    }
}
