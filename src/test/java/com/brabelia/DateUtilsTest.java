/*
 * Checks the DateUtils formatting, parsing, weekday and day-range helpers directly on the JVM. All
 * dates come from fecha, which builds days in March 2024 at a chosen hour and minute.
 */
package com.brabelia;

import static org.junit.Assert.assertEquals;

import com.brabelia.utils.DateUtils;

import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

import org.junit.Test;

/** The date helpers, on the JVM alone. */
public class DateUtilsTest {

    private static Date fecha(int dia, int hora, int minuto) {
        // GregorianCalendar months are zero-based, so 2 is March. The seconds are fixed at 5,
        // which is why the hour pattern prints 15:21:05.
        return new GregorianCalendar(2024, 2, dia, hora, minuto, 5).getTime();
    }

    @Test
    public void horaConMinutosYSegundosYMesesEnEspaniol() throws Exception {
        assertEquals("15:21:05", DateUtils.dateToString(fecha(16, 15, 21), DateUtils.HIDALGO_PATTERN_HORA));
        // Month abbreviations come out in Spanish: mar for March, and ene for January when
        // parsing.
        assertEquals("16/mar/2024", DateUtils.dateToString(fecha(16, 0, 0), DateUtils.HIDALGO_PATTERN_FECHA));
        assertEquals(new GregorianCalendar(2024, 0, 5).getTime(), DateUtils.parseDate("05/ene/2024", DateUtils.HIDALGO_PATTERN_FECHA));
    }

    @Test
    public void elSabadoEnEspaniolEsSeis() {
        Locale anterior = Locale.getDefault();
        Locale.setDefault(new Locale("es", "ES"));
        try {
            // Under the Spanish locale, 16 March 2024, a Saturday, maps to 6.
            assertEquals(Integer.valueOf(6), DateUtils.getDiaDeLaSemana(fecha(16, 10, 0)));
        } finally {
            Locale.setDefault(anterior);
        }
    }

    @Test
    public void losDiasEntreMedianocheYOtraHoraDelUltimo() {
        // Both ends are included even though the last date is later in its day. A reversed pair
        // lists the days in descending order, and each is quoted and joined with " , ".
        assertEquals("'11' , '12' , '13'", DateUtils.stringEntreFechas(fecha(11, 0, 0), fecha(13, 15, 21), "dd"));
        assertEquals("'13' , '12' , '11'", DateUtils.stringEntreFechas(fecha(13, 15, 21), fecha(11, 0, 0), "dd"));
    }
}
