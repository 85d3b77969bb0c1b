/*
 * Drives the searches offered in the online protocol list's options menu through Robolectric,
 * checking both how each form behaves and which rows the list shows afterwards. Each test stores a
 * login with listaOnline, which opens the list and waits for its view. It then picks menu items
 * through opcion and elegir, fills a form and presses its button through clic, and reads the
 * resulting rows with protocolos as origen-protocolo strings. Every UI step idles the main looper,
 * so menu rebuilds and fragment changes have run before the next assertion. Request counts taken
 * from servidor show whether a form sent anything.
 */
package com.brabelia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.brabelia.activities.MainActivity;
import com.brabelia.dto.DtoProtocolo;
import com.brabelia.fragments.BusquedaPorFechasFragment;
import com.brabelia.fragments.BusquedaPorPacienteFragment;
import com.brabelia.fragments.BusquedaPorProtocoloFragment;
import com.brabelia.fragments.ListaProtocolosOnlineFragment;
import com.fourmob.datetimepicker.date.DatePickerDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Searches from the online list's options menu (MenuBusquedasFragment), against the weblab stand-in. */
public class BusquedasTest extends PruebaBase {

    /** Stores the login and opens the online list as the user does: drawer Resultados, then the online icon. */
    private static MainActivity listaOnline(String tipoUsuario, String tipo, String numero, String clave, String provincia) {
        guardarLogin(tipoUsuario, tipo, numero, clave, provincia);
        MainActivity main = iniciarMain();
        abrirResultadosOnline(main);
        // Waiting for a non-null view as well as the fragment type matters, because every later
        // helper looks up widgets inside that view.
        esperar(() -> fragmentoActual(main) instanceof ListaProtocolosOnlineFragment && fragmentoActual(main).getView() != null);
        return main;
    }

    /** The options menu as shown in the action bar, the search items of the current fragment included. */
    private static MenuItem opcion(MainActivity main, int titulo) {
        // Invalidating first rebuilds the menu, so the search items belong to the fragment now on
        // screen and not to the previous one.
        main.supportInvalidateOptionsMenu();
        // Idling lets the invalidation run before the toolbar menu is read.
        shadowOf(Looper.getMainLooper()).idle();
        Menu menu = ((Toolbar) main.findViewById(R.id.action_bar)).getMenu();
        for (int i = 0; i < menu.size(); i++) {
            // Items are matched by displayed title against the string resource. A title that
            // differs in any character is not found, and the method then returns null, which the
            // tests use to assert that a search is absent.
            if (menu.getItem(i).getTitle().toString().equals(main.getString(titulo))) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    private static void elegir(MainActivity main, int titulo) {
        // Dispatches the item to the activity as an options-panel selection, then idles so the
        // fragment it opens is in place for the next check.
        main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, opcion(main, titulo));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** "origen-protocolo" of each row of the online list on screen, once it is shown. */
    private static List<String> protocolos(MainActivity main) {
        // Waits again because, after a search, the list fragment has to be back on screen before
        // its rows can be read.
        esperar(() -> fragmentoActual(main) instanceof ListaProtocolosOnlineFragment && fragmentoActual(main).getView() != null);
        ListView lista = (ListView) fragmentoActual(main).getView().findViewById(R.id.listViewProtocolosOnline);
        List<String> salida = new ArrayList<>();
        for (int i = 0; i < lista.getCount(); i++) {
            // Every adapter item is cast to DtoProtocolo. A row with origen 1 and protocolo 1003
            // yields "1-1003".
            DtoProtocolo p = (DtoProtocolo) lista.getItemAtPosition(i);
            salida.add(p.getOrigen() + "-" + p.getProtocolo());
        }
        return salida;
    }

    private static void clic(MainActivity main, int id) {
        fragmentoActual(main).getView().findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the picker with its button and taps a day in it, then Done, as the user does. */
    private static void elegirFecha(MainActivity main, int boton, String tag, int anio, int mes, int dia) {
        clic(main, boton);
        // The picker is found by the tag given here, so the tag must match the one the fragment
        // uses when it shows the dialog. A wrong tag gives null, and the next line fails.
        DatePickerDialog picker = (DatePickerDialog) main.getSupportFragmentManager().findFragmentByTag(tag);
        // The month is passed zero-based, as the assertions below show: 2024, 2, 1 is displayed as
        // 1/3/2024.
        picker.onDayOfMonthSelected(anio, mes, dia);
        picker.getView().findViewById(com.fourmob.datetimepicker.R.id.done).performClick();
        // Idling after Done lets the chosen date reach the form's text view before it is read.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void pacienteBuscaPorFechasYVuelveATodosLosUltimos() {
        MainActivity main = listaOnline("P", "D", "20111222", "ana1234", "");
        // Ana's four protocols, in the order the list shows them.
        assertEquals(Arrays.asList("3-1004", "1-1003", "2-1002", "1-1001"), protocolos(main));
        assertNull("la busqueda por paciente es solo para medicos", opcion(main, R.string.menu_busqueda_paciente));

        elegir(main, R.string.menu_busqueda_fechas);
        assertTrue(fragmentoActual(main) instanceof BusquedaPorFechasFragment);
        // Sets the range from 1 March to 30 June 2024. Of the four protocols, the search then
        // returns only 1-1003 and 2-1002.
        elegirFecha(main, R.id.btnChangeDate, "datepickerdesde", 2024, 2, 1);
        elegirFecha(main, R.id.btnChangeDate2, "datepickerhasta", 2024, 5, 30);
        TextView desde = (TextView) fragmentoActual(main).getView().findViewById(R.id.tvFechaDesde);
        TextView hasta = (TextView) fragmentoActual(main).getView().findViewById(R.id.tvFechaHasta);
        assertEquals("1/3/2024", desde.getText().toString());
        assertEquals("30/6/2024", hasta.getText().toString());
        clic(main, R.id.boton_busqueda_fechas);
        assertEquals(Arrays.asList("1-1003", "2-1002"), protocolos(main));

        // Choosing the latest-results item from the menu of the searched list brings all four rows
        // back. The size is polled through esperar rather than asserted once.
        elegir(main, R.string.menu_busqueda_ultimos);
        esperar(() -> protocolos(main).size() == 4);
    }

    @Test
    public void pacienteBuscaPorProtocolo() {
        MainActivity main = listaOnline("P", "D", "20111222", "ana1234", "");
        elegir(main, R.string.menu_busqueda_protocolo);
        assertTrue(fragmentoActual(main) instanceof BusquedaPorProtocoloFragment);
        // The form view is read once and reused, since the fragment stays on screen while both
        // fields are filled.
        View vista = fragmentoActual(main).getView();
        ((EditText) vista.findViewById(R.id.origen)).setText("2");
        ((EditText) vista.findViewById(R.id.protocolo)).setText("1002");
        clic(main, R.id.boton_busqueda_protocolo);
        // Origen 2 with protocolo 1002 matches exactly one row.
        assertEquals(Arrays.asList("2-1002"), protocolos(main));
    }

    @Test
    public void busquedaSinCoincidenciaOIncompletaQuedaEnElFormulario() {
        MainActivity main = listaOnline("P", "D", "20111222", "ana1234", "");
        elegir(main, R.string.menu_busqueda_protocolo);
        View vista = fragmentoActual(main).getView();
        // This is the request count before searching. It shows that an incomplete form is rejected
        // without contacting the server.
        int enviadas = servidor.peticiones().size();
        ((EditText) vista.findViewById(R.id.protocolo)).setText("1002");
        clic(main, R.id.boton_busqueda_protocolo);
        // Only protocolo was filled, so the missing origen is reported by a toast.
        assertEquals("Debe Ingresar un Origen", ultimoToast());
        assertEquals(enviadas, servidor.peticiones().size());

        ((EditText) vista.findViewById(R.id.origen)).setText("9");
        // Clearing the recorded toasts makes the following wait see only a toast produced by this
        // second search.
        ShadowToast.reset();
        clic(main, R.id.boton_busqueda_protocolo);
        esperar(() -> ultimoToast() != null);
        // Origen 9 has no match. Exactly one request goes out, a no-results toast appears, and the
        // search form stays on screen instead of a list.
        assertEquals(main.getString(R.string.ningun_protocolo_ingreso), ultimoToast());
        assertEquals(enviadas + 1, servidor.peticiones().size());
        assertTrue(fragmentoActual(main) instanceof BusquedaPorProtocoloFragment);
    }

    @Test
    public void medicoBuscaPorPaciente() {
        // A doctor (user type M, document type P, province SANTA_FE) sees six protocols and is
        // offered the patient search.
        MainActivity main = listaOnline("M", "P", "4321", "medico1", "SANTA_FE");
        assertEquals(6, protocolos(main).size());
        elegir(main, R.string.menu_busqueda_paciente);
        assertTrue(fragmentoActual(main) instanceof BusquedaPorPacienteFragment);
        EditText paciente = (EditText) fragmentoActual(main).getView().findViewById(R.id.etPaciente);
        // The field starts with the text Paciente rather than empty.
        assertEquals("Paciente", paciente.getText().toString());

        int enviadas = servidor.peticiones().size();
        // " di " is four characters long only when its spaces are counted, yet it is rejected. So
        // the length check counts the text without them, and no request is sent.
        paciente.setText(" di ");
        clic(main, R.id.boton_busqueda_paciente);
        assertEquals(main.getString(R.string.debe_ingresar_cuatro_caracteres), ultimoToast());
        assertEquals(enviadas, servidor.peticiones().size());

        paciente.setText("diaz");
        clic(main, R.id.boton_busqueda_paciente);
        // "diaz" matches two protocols, 1-1008 and 3-1007.
        assertEquals(Arrays.asList("1-1008", "3-1007"), protocolos(main));
        ListView lista = (ListView) fragmentoActual(main).getView().findViewById(R.id.listViewProtocolosOnline);
        // Rows returned by the patient search still carry the doctor's user type M.
        assertEquals("M", ((DtoProtocolo) lista.getItemAtPosition(0)).getTipoUsuario());
    }

    @Test
    public void odontologoTieneLaBusquedaPorPaciente() {
        // A user of type MO with document type ON also gets the patient search, and sees two
        // protocols.
        MainActivity main = listaOnline("MO", "ON", "8765", "odonto1", "");
        assertEquals(Arrays.asList("2-1009", "2-1002"), protocolos(main));
        assertNotNull(opcion(main, R.string.menu_busqueda_paciente));
    }
}
