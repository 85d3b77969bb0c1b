/*
 * Exercises the chart screen end to end: the drawer's Graficos row, the determination dialog, the
 * line chart and the options menu that switches between determinations. It also covers the doctor
 * flow, which first filters a patient list. graficoCargado waits for a GraficosFragment that
 * differs from the previous one and whose chart has an X axis. assertPuntos then compares the
 * single line's points within a tolerance. Each point's X is its day count from the first result
 * plus a left margin. The error cases check the toast or alert and that the home fragment stays on
 * screen.
 */
package com.brabelia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.brabelia.activities.MainActivity;
import com.brabelia.dto.DtoItem;
import com.brabelia.fragments.GraficosFragment;
import com.brabelia.fragments.InicioFragment;
import com.brabelia.fragments.ListaPacientesFragment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lecho.lib.hellocharts.model.AxisValue;
import lecho.lib.hellocharts.model.LineChartData;
import lecho.lib.hellocharts.model.PointValue;
import lecho.lib.hellocharts.model.SelectedValue;
import lecho.lib.hellocharts.model.Viewport;
import lecho.lib.hellocharts.view.LineChartView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class GraficosTest extends PruebaBase {

    @Test
    public void pacienteEligeDeterminacionVeSuGraficoYCambiaDesdeElMenu() throws Exception {
        guardarLogin("P", "D", "20111222", "ana1234", "");
        MainActivity main = iniciarMain();
        abrirGraficosDesdeElCajon(main);

        ListView determinaciones = listaDelDialogo();
        assertEquals(Arrays.asList("Glucemia", "Colesterol total", "Hemoglobina"), filas(determinaciones));
        // Row 0 is Glucemia.
        shadowOf(determinaciones).performItemClick(0);
        // A null previous fragment means any chart fragment with axes satisfies the wait.
        GraficosFragment glucemia = graficoCargado(main, null);

        assertEquals("Glucemia", ((TextView) glucemia.getView().findViewById(R.id.textoBarraGraficos)).getText().toString());
        LineChartView grafico = (LineChartView) glucemia.getView().findViewById(R.id.chart);
        LineChartData datos = grafico.getLineChartData();
        // 468 days from the first result (2023-03-10) to the last (2024-06-20); a 10 % margin of 46 days before the first
        assertPuntos(datos, new float[][] {{46, 92}, {235, 101}, {352, 97}, {514, 105.5f}});
        assertEquals("Fecha", datos.getAxisXBottom().getName());
        assertEquals("Valores(mg/dL)", datos.getAxisYLeft().getName());
        // Expected labels are formatted here with the JVM default locale rather than hard-coded,
        // so the check does not depend on that locale's month names.
        SimpleDateFormat reducida = new SimpleDateFormat("MMM/yy");
        SimpleDateFormat sql = new SimpleDateFormat("yyyy-MM-dd");
        List<String> etiquetas = new ArrayList<>();
        List<String> esperadas = new ArrayList<>();
        for (String fecha : new String[] {"2023-03-10", "2023-09-15", "2024-01-10", "2024-06-20"}) {
            esperadas.add(reducida.format(sql.parse(fecha)));
        }
        for (AxisValue valor : datos.getAxisXBottom().getValues()) {
            etiquetas.add(new String(valor.getLabelAsChars()));
        }
        assertEquals(esperadas, etiquetas);
        // There is one axis tick per result, at the same X as its point. The 46 is 10 % of 468,
        // which is 46.8 dropped to 46, and the other positions are 46 plus 189, 306 and 468 days.
        assertEquals(Arrays.asList(46f, 235f, 352f, 514f), posicionesEjeX(datos));
        // values 92 to 105.5 with 20 % of their range (2.7) above and below; days 0 to span plus margin
        Viewport vista = grafico.getMaximumViewport();
        // 105.5 minus 92 is 13.5, so the bottom is 92 - 2.7 and the top is 105.5 + 2.7. The 0.01
        // tolerance absorbs float rounding.
        assertEquals(89.3f, vista.bottom, 0.01f);
        assertEquals(108.2f, vista.top, 0.01f);
        assertEquals(0f, vista.left, 0.01f);
        // The right edge equals the last point's X, 514, so the last result sits on the border.
        assertEquals(514f, vista.right, 0.01f);
        // selecting a point toasts its value and full date
        grafico.selectValue(new SelectedValue(0, 1, SelectedValue.SelectedValueType.NONE));
        assertEquals("Resultado: 101.0 - Fecha: " + new SimpleDateFormat("dd/MMM/yyyy").format(sql.parse("2023-09-15")), ultimoToast());

        // The determinations are also listed as options-menu items titled by name, on the
        // appcompat action bar.
        Menu menu = ((Toolbar) main.findViewById(android.support.v7.appcompat.R.id.action_bar)).getMenu();
        List<String> opciones = new ArrayList<>();
        int idColesterol = -1;
        for (int i = 0; i < menu.size(); i++) {
            opciones.add(String.valueOf(menu.getItem(i).getTitle()));
            // Remembers the item id of the Colesterol total entry. It stays -1 if no item has that
            // title.
            idColesterol = "Colesterol total".equals(opciones.get(i)) ? menu.getItem(i).getItemId() : idColesterol;
        }
        assertTrue(opciones.toString(), opciones.containsAll(Arrays.asList("Glucemia", "Colesterol total", "Hemoglobina")));
        shadowOf(main).clickMenuItem(idColesterol);
        // Passing the Glucemia fragment as the previous one makes the wait require a new chart
        // fragment instead of accepting the one already shown.
        GraficosFragment colesterol = graficoCargado(main, glucemia);
        assertEquals("Colesterol total", ((TextView) colesterol.getView().findViewById(R.id.textoBarraGraficos)).getText().toString());
        // 2023-03-10, 2024-01-10 and 2024-06-20: 468 days, margin 46
        assertPuntos(((LineChartView) colesterol.getView().findViewById(R.id.chart)).getLineChartData(),
                new float[][] {{46, 210}, {352, 195}, {514, 188}});
    }

    @Test
    public void medicoFiltraSusPacientesYVeElGraficoDeUno() {
        guardarLogin("M", "P", "4321", "medico1", "SANTA_FE");
        MainActivity main = iniciarMain();
        abrirGraficosDesdeElCajon(main);

        // A doctor gets a patient list first, instead of the determination dialog.
        esperar(() -> fragmentoActual(main) instanceof ListaPacientesFragment);
        ListView pacientes = (ListView) fragmentoActual(main).getView().findViewById(R.id.listViewPacientes);
        assertEquals(Arrays.asList("Diaz, Maria", "Gomez, Ana", "Perez, Juan"), filas(pacientes));
        // the filtered row sits at position 0, Gomez was at 1
        ((EditText) fragmentoActual(main).getView().findViewById(R.id.inputSearch)).setText("gom");
        // Lowercase gom keeps only "Gomez, Ana", so the filter ignores case. The count is polled
        // through esperar rather than read at once.
        esperar(() -> pacientes.getAdapter().getCount() == 1);
        assertEquals(Arrays.asList("Gomez, Ana"), filas(pacientes));

        shadowOf(pacientes).performItemClick(0);
        ListView determinaciones = listaDelDialogo();
        assertEquals(Arrays.asList("Glucemia", "Colesterol total", "Hemoglobina"), filas(determinaciones));
        // Position 2 is Hemoglobina.
        shadowOf(determinaciones).performItemClick(2);
        GraficosFragment hemoglobina = graficoCargado(main, null);
        // Gomez's results, 2024-01-10 and 2024-06-20: 162 days, margin 16
        assertPuntos(((LineChartView) hemoglobina.getView().findViewById(R.id.chart)).getLineChartData(),
                new float[][] {{16, 13.8f}, {178, 14.1f}});
    }

    @Test
    public void pacienteSinDeterminacionesVeNingunGrafico() {
        // Juan's login has no determinations to chart.
        guardarLogin("P", "D", "30222333", "juan1234", "");
        MainActivity main = iniciarMain();
        abrirGraficosDesdeElCajon(main);

        // ProgressDialog is itself an AlertDialog, so it is skipped until the notice replaces it
        // as the latest alert.
        esperar(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        AlertDialog aviso = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(aviso.isShowing());
        assertEquals(app().getString(R.string.ningun_grafico), shadowOf(aviso).getMessage().toString());
        // The chart screen is never opened, and the home fragment remains.
        assertTrue(fragmentoActual(main) instanceof InicioFragment);
    }

    @Test
    public void sinUsuarioOConClaveIncorrectaNoHayGraficos() {
        MainActivity main = iniciarMain();
        // With no login stored, the drawer callback is invoked directly with position 6 rather
        // than through a tapped row.
        main.onNavigationDrawerItemSelected(6);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Error: " + app().getString(R.string.ERROR_NO_USER_STORED), ultimoToast());
        // Without a stored user, the error comes before any request is made.
        assertTrue(servidor.peticiones().isEmpty());

        // With a wrong password the server rejects the login. The check reads estaLogeado with a
        // default of true, so it passes only if the key was actually written as false.
        guardarLogin("P", "D", "20111222", "otraClave", "");
        main.onNavigationDrawerItemSelected(6);
        esperar(() -> ("Error: " + app().getString(R.string.ERROR_CLAVE_INCORRECTA)).equals(ultimoToast()));
        assertFalse(app().getSharedPreferences("datosLogin", 0).getBoolean("estaLogeado", true));
        assertTrue(fragmentoActual(main) instanceof InicioFragment);
    }

    /** Taps the drawer's own Graficos row (position 6, there at start for a stored login). */
    private static void abrirGraficosDesdeElCajon(MainActivity main) {
        ListView cajon = (ListView) main.findViewById(R.id.navigation_drawer);
        // Checking the row label first means a change in drawer order fails here rather than
        // opening another screen.
        assertEquals(app().getString(R.string.graficos), ((DtoItem) cajon.getAdapter().getItem(6)).label);
        shadowOf(cajon).performItemClick(6);
    }

    /** The list of determinations of the dialog shown once the server answers. */
    private static ListView listaDelDialogo() {
        esperar(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            // Requiring the listview inside the dialog excludes other dialogs that lack it, such
            // as a progress dialog.
            return d != null && d.isShowing() && d.findViewById(R.id.listview) != null;
        });
        return (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listview);
    }

    /** The chart fragment that replaced the previous one, once its results are drawn (the dummy data has no axes). */
    private static GraficosFragment graficoCargado(MainActivity main, GraficosFragment anterior) {
        // With anterior null, the inequality holds for any fragment, so only the type, the view
        // and the X axis decide the wait.
        esperar(() -> fragmentoActual(main) instanceof GraficosFragment && fragmentoActual(main) != anterior
                && fragmentoActual(main).getView() != null
                && ((LineChartView) fragmentoActual(main).getView().findViewById(R.id.chart)).getLineChartData().getAxisXBottom() != null);
        return (GraficosFragment) fragmentoActual(main);
    }

    private static List<String> filas(ListView lista) {
        List<String> salida = new ArrayList<>();
        for (int i = 0; i < lista.getAdapter().getCount(); i++) {
            // Relies on each item's toString; patient rows, for example, print as "Diaz, Maria".
            salida.add(lista.getAdapter().getItem(i).toString());
        }
        return salida;
    }

    private static List<Float> posicionesEjeX(LineChartData datos) {
        List<Float> salida = new ArrayList<>();
        for (AxisValue valor : datos.getAxisXBottom().getValues()) {
            // getValue is the tick's X position, which is compared with the points' X.
            salida.add(valor.getValue());
        }
        return salida;
    }

    private static void assertPuntos(LineChartData datos, float[][] esperados) {
        // Exactly one line is expected. Points are compared pairwise within 0.001, with the index
        // in the message to show which one differs.
        assertEquals(1, datos.getLines().size());
        List<PointValue> puntos = datos.getLines().get(0).getValues();
        assertEquals(esperados.length, puntos.size());
        for (int i = 0; i < esperados.length; i++) {
            assertEquals("x " + i, esperados[i][0], puntos.get(i).getX(), 0.001f);
            assertEquals("y " + i, esperados[i][1], puntos.get(i).getY(), 0.001f);
        }
    }
}
