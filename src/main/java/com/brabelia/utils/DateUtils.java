package com.brabelia.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

/**
 * Static date helpers. Every method builds its own SimpleDateFormat or Calendar, so no formatter
 * is shared between threads.
 */
public class DateUtils {

    public static String HIDALGO_PATTERN_FECHA = "dd/MMM/yyyy";  //dd/MMM/yyyy (MMM es el el mes en letras: JAN ene, APR abr, AUG ago, DEC dic, todas las demas son iguales a espaniol)
    public static String HIDALGO_PATTERN_HORA = "HH:mm:ss";
    public static String HIDALGO_PATTERN_FECHA_HORA = HIDALGO_PATTERN_FECHA + " " + HIDALGO_PATTERN_HORA;
    public static String SQL_FECHA = "yyyy-MM-dd";
    public static String FORMAT_FECHA = "dd/MM/yyyy";
    public static String FORMAT_FECHA_REDUCIDA = "MMM/yy";
    public static String HIDALGO_FECHA_DBF = "EEE MMM dd HH:mm:ss zzz yyyy";  //Tue Apr 24 11:40:48 CEST 2018

    public static String nowToString(String pattern){
        return dateToString(new Date(), pattern);
    }

    /**
     * Pasa a una fecha a String con el patron dado. Ej: fecha = Date(), pattern "yyyy/MM/dd HH:mm:ss"
     */
    public static String dateToString(Date date, String pattern){
        SimpleDateFormat sim = new SimpleDateFormat(pattern, new Locale("es", "ES"));

        return sim.format(date);
    }

    /**
     * parsea la fecha segun el formato suministrado
     */
    public static Date parseDate(String date, String pattern) throws Exception{
        SimpleDateFormat sim = new SimpleDateFormat(pattern, new Locale("es", "ES"));

        return sim.parse(date);
    }

    public static Integer getCantidadDiasSemana(){
        // The day name comes from the default locale, so both English and Spanish abbreviations
        // are checked.
        SimpleDateFormat sim = new SimpleDateFormat("EEE");
        String hoy = sim.format(new Date());
        // Monday maps to 1 through Saturday to 6. Any other text, including Sunday, falls through
        // to 7.
        return (hoy.equals("Mon") || hoy.equals("lun")) ? 1 : ((hoy.equals("Tue") || hoy.equals("mar")) ? 2 : ((hoy.equals("Wed") || hoy.equals("mié")) ? 3 : ((hoy.equals("Thu") || hoy.equals("jue")) ? 4 : ((hoy.equals("Fri") || hoy.equals("vie")) ? 5 : ((hoy.equals("Sat") || hoy.equals("sáb")) ? 6 : 7)))));
    }

    public static Integer getDiaDeLaSemana(Date fecha){
        SimpleDateFormat sim = new SimpleDateFormat("EEE");
        String hoy = sim.format(fecha);
        return (hoy.equals("Mon") || hoy.equals("lun")) ? 1 : ((hoy.equals("Tue") || hoy.equals("mar")) ? 2 : ((hoy.equals("Wed") || hoy.equals("mié")) ? 3 : ((hoy.equals("Thu") || hoy.equals("jue")) ? 4 : ((hoy.equals("Fri") || hoy.equals("vie")) ? 5 : ((hoy.equals("Sat") || hoy.equals("sáb")) ? 6 : 7)))));
    }

    public static Integer diffMinutesBetweenDates(Date startDate, Date endDate){
        long from = startDate.getTime();
        long to = endDate.getTime();
        // This rounds to the nearest minute: 90,000 ms is 1.5 minutes and becomes 2. The result is
        // negative when endDate is before startDate.
        long minutes = Math.round((to - from) / (1000.0 * 60));
        // Integer(String) throws NumberFormatException if the minute count is outside the int
        // range.
        return new Integer(""+minutes);
    }

    public static Integer diffDaysBetweenDates(Date startDate, Date endDate){
        long from = startDate.getTime();
        long to = endDate.getTime();
        // Days count as blocks of 86,400,000 ms, rounded: 36 hours is 1.5 days and becomes 2.
        long dias = Math.round((to - from) / (1000.0 * 60 * 60 * 24));
        return new Integer(""+dias);
    }

    /**
     * Gives the elapsed time from since to now as HH:mm:ss. Hours do not wrap at 24, so 90,061 s
     * gives "25:01:01".
     */
    public static String timeLapseBetweenDates(Date since){
        long from = since.getTime();
        long to = new Date().getTime();
        int secs = (int) Math.round((to - from) / (1000.0));
        int hours = secs / 3600;
        int remainder = secs % 3600;
        int minutes = remainder / 60;
        int seconds = remainder % 60;

        // Only values below 10 get a leading zero. Hours of 100 or more print in full.
        String disHour = (hours < 10 ? "0" : "") + hours;
        String disMinu = (minutes < 10 ? "0" : "") + minutes;
        String disSec = (seconds < 10 ? "0" : "") + seconds;

        return disHour+":"+disMinu+":"+disSec;
    }

    /**
     * Devuelve la cantidad de dias entre la fecha de hoy y el comienzo del mes calendario, tomando los meses del 26 al 25 del siguiente mes
     */
    public static Integer getCantidadDeDiasDesdeComienzoMesCalendario(){
        GregorianCalendar hoy = new GregorianCalendar();
        Integer dia = hoy.get(Calendar.DAY_OF_MONTH);
        Integer mes = hoy.get(Calendar.MONTH)+1;

        return getCantidadDeDiasDesdeComienzoMesCalendario(dia, mes);
    }

    /**
     * On the 28th this returns 3. On 10 March of a non-leap year, February adds 28 - 25 = 3 days,
     * so the result is 3 + 10 = 13.
     */
    public static Integer getCantidadDeDiasDesdeComienzoMesCalendario(Integer hoy, Integer mes){
        if (hoy >= 26) {
            return hoy - 25;
        }
        // dias del mes anterior a partir del 26, mas los dias transcurridos del mes actual
        Calendar mesPasado = new GregorianCalendar();
        // On this path hoy is below 26, so changing the month never rolls the day over into the
        // following month.
        mesPasado.set(Calendar.DAY_OF_MONTH, hoy);
        mesPasado.set(Calendar.MONTH, mes - 1);
        // The year comes from the current date. For January this goes back to December of the
        // previous year, giving 31 - 25 = 6 plus hoy.
        mesPasado.add(Calendar.MONTH, -1);
        Integer diaMaximoMes = mesPasado.getActualMaximum(Calendar.DAY_OF_MONTH);
        Integer mesPasadoDias = diaMaximoMes - 25;
        return new Integer(mesPasadoDias + hoy);
    }


    /**
     * Compara si la fecha es igual a la de hoy
     */
    public static Boolean dateIsToday(Date otherDate){
        Date date = Calendar.getInstance().getTime();
        // Compares only the calendar day in the default time zone, ignoring the time.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");

        return sdf.format(date).equals(sdf.format(otherDate));
    }


    /** Obtiene un objeto Date desde un String que tenga formato yyyy-MM-dd */
    public static Date getDateFromString(String strFecha){
        // Returns null when the text does not parse, and the error is only printed. By default,
        // parsing is lenient and reads from the start of the text.
        SimpleDateFormat formatoDelTexto = new SimpleDateFormat(SQL_FECHA, Locale.US);
        Date fecha = null;
        try {
            fecha = formatoDelTexto.parse(strFecha);

        } catch (ParseException ex) {
            ex.printStackTrace();
        }
        return fecha;
    }

    /** Obtiene un objeto Date desde un String con el formato suministrado */
    public static Date getDateFromString(String strFecha, String pattern){
        SimpleDateFormat formatoDelTexto = new SimpleDateFormat(pattern, Locale.US);
        Date fecha = null;
        try {
            fecha = formatoDelTexto.parse(strFecha);

        } catch (ParseException ex) {
            ex.printStackTrace();
        }
        return fecha;
    }

    /**
     * A null date gives an empty string, never null.
     */
    public static String getStringSQLFromDate(Date date){
        String s = "";
        if(date != null){
            SimpleDateFormat formato = new SimpleDateFormat(SQL_FECHA);
            return formato.format(date);
        }

        return s;
    }

    public static String getStringFromDate(Date date){
        String s = "";
        if(date != null){
            SimpleDateFormat formato = new SimpleDateFormat(FORMAT_FECHA);
            return formato.format(date);
        }

        return s;
    }

    public static String getStringFromDate(Date date, String format){
        String s = "";
        if(date != null){
            SimpleDateFormat formato = new SimpleDateFormat(format);
            return formato.format(date);
        }

        return s;
    }


    /**
     * @param fecha representa una Date en formato "16/JUL/2014 15:21", "05/AUG/2015 04:12"
     * hay meses que en ingles difieren del espaniol (ene, abr, ago, dic), entonces se pasan al espaniol
     *
     * @return fecha, el mes en español, sino igual al mes en ingles
     */
    public static String setMonthES(String fecha){
        String mes = fecha.substring(3,6);

        //Cambio a espaniol, si el mes esta en ingles en la DB
        if (mes.equalsIgnoreCase("JAN"))
            mes = "ene";
        else if (mes.equalsIgnoreCase("APR"))
            mes = "abr";
        else if (mes.equalsIgnoreCase("AUG"))
            mes = "ago";
        else if (mes.equalsIgnoreCase("DEC"))
            mes="dic";

        // The input needs at least two slashes or indexing throws. Anything after a third slash is
        // dropped.
        String[] fechaSplit = fecha.split("/");
        fechaSplit[1] = mes;
        return fechaSplit[0]+"/"+fechaSplit[1]+"/"+fechaSplit[2];
    }

    /**
     * comprueba si la Fecha = hoy
     */
    public static boolean isToday(Date date) {
        return isSameDay(date, new Date());
    }

    /**
     * Compara si las dos fechas son del mismo dia o no
     */
    public static boolean isSameDay(Date date1, Date date2) {
        if (date1 != null) {
            Calendar now = Calendar.getInstance();
            now.setTime(date1);
            Calendar then = Calendar.getInstance();
            then.setTime(date2);
            return (now.get(Calendar.YEAR) == then.get(Calendar.YEAR))
                    && (now.get(Calendar.MONTH) == then.get(Calendar.MONTH))
                    && (now.get(Calendar.DAY_OF_MONTH) == then.get(Calendar.DAY_OF_MONTH));
        }
        return false;
    }

    /**
     * Example: someone born 20 March 2020, on 10 March 2024, gets 3 years and 11 months, which
     * prints as "3 años".
     */
    public static String calcularEdad(Date fechaNacimiento) {

        String yearFormat = "yyyy";
        String monthFormat = "MM";
        String dayFormat = "dd";

        Calendar fechaNac = Calendar.getInstance();
        fechaNac.setTime(fechaNacimiento);

        float curYear = Integer.parseInt(curDate(yearFormat));
        float curMonth = Float.parseFloat(curDate(monthFormat));
        float curDay = Float.parseFloat(curDate(dayFormat));
        float year = fechaNac.get(Calendar.YEAR);
        float month = fechaNac.get(Calendar.MONTH)+1;
        float day = fechaNac.get(Calendar.DAY_OF_MONTH);

        float yearx = curYear - year;
        float monthx = curMonth - month;
        float dayx = curDay - day;
        // Whole years plus the month offset as a fraction, floored: 4 years and -3 months gives
        // 3.75, so 3.
        float age = yearx + (monthx / 12);
        float mon = 0.0f;

        if (monthx < 0)
            mon = 12 - Math.abs(monthx);
        else
            mon = Math.abs(monthx);
        int anos = (int) Math.floor(age);
        if (!(dayx >= 0))
            mon--;
        int meses = (int) Math.abs(mon);
        // Borrowing always takes a 30-day month, whatever the month's real length.
        int dias = (int) (dayx >= 0 ? dayx : dayx + 30);
        // In the birth month but before the birthday, the current year is not complete yet.
        if (monthx == 0 && dayx < 0) {
            anos--;
            meses = 11;
        }
        if (anos == 0 && meses > 0 && dias > 0) {
            if (meses > 1 && dias > 1) {
                return meses + " meses" + " y " + dias + " días";
            } else if (meses == 1 && dias > 1) {
                return meses + " mes" + " y " + dias + " días";
            } else if (meses == 1 && dias == 1) {
                return meses + " mes" + " y " + dias + " día";
            } else {
                return meses + " meses" + " y " + dias + " día";
            }
        } else if (anos == 0 && meses > 0 && dias == 0) {
            if (meses > 1)
                return meses + " meses";
            else
                return meses + " mes";
        } else if (anos == 0 && meses == 0 && dias > 0) {
            return dias + " días";
        } else if (anos > 0 && meses > 0) {
            // Months show only for 1 to 4 years, and from 5 years only when above 1. Days never
            // show once anos is positive.
            if (anos > 1 && meses > 1)
                return anos + " años";
            else if ((anos > 1 && anos < 5) && meses == 1) {
                return anos + " años" + " y " + meses + " mes";
            } else if (anos > 4 && meses == 1) {
                return anos + " años";
            } else if ((anos > 1 && anos < 5) && meses > 1) {
                return anos + " años" + " y " + meses + " meses";
            } else if (anos == 1 && meses > 1)
                return anos + " año" + " y " + meses + " meses";
            else
                return anos + " año" + " y " + meses + " mes";
        } else if (anos == 1)
            return anos + " año";
        else {
            // Also reached when years, months and days are all zero, which gives "0 años".
            return anos + " años";
        }
    }

    /**
     * Reads the current date in the default time zone and locale.
     */
    static String curDate(String format) {
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        return sdf.format(cal.getTime());
    }


    public static String getMonth(int mes){
        List<String> meses = new ArrayList<String>();
        meses.add("ENE");
        meses.add("FEB");
        meses.add("MAR");
        meses.add("ABR");
        meses.add("MAY");
        meses.add("JUN");
        meses.add("JUL");
        meses.add("AGO");
        meses.add("SEP");
        meses.add("OCT");
        meses.add("NOV");
        meses.add("DIC");
        // mes is zero-based (0 is "ENE"). Values outside 0-11 throw IndexOutOfBoundsException.
        return meses.get(mes);
    }

    /**
     *
     * @param date fecha
     * @param time hora
     * @return fecha con esa hora
     */
    public static Date dateTime(Date date, Date time) {
        Calendar calendarA = Calendar.getInstance();
        calendarA.setTime(date);
        Calendar calendarB = Calendar.getInstance();
        calendarB.setTime(time);
        calendarA.set(Calendar.HOUR_OF_DAY, calendarB.get(Calendar.HOUR_OF_DAY));
        calendarA.set(Calendar.MINUTE, calendarB.get(Calendar.MINUTE));
        calendarA.set(Calendar.SECOND, calendarB.get(Calendar.SECOND));
        calendarA.set(Calendar.MILLISECOND, calendarB.get(Calendar.MILLISECOND));
        Date result = calendarA.getTime();
        return result;
    }

    public static Date subtractDay(Date date, int n) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        // A negative n moves forward, which is how stringEntreFechas steps one day ahead.
        cal.add(Calendar.DAY_OF_MONTH, n*-1);
        return cal.getTime();
    }

    /**
     * Retorna un string separado por coma con las fechas entre dateDesde y dateHasta en el formato especificado por el parametro pattern -> Ej: 'LUNES 11','MARTES 12','MIERCOLES 13'
     */
    public static String stringEntreFechas(Date dateDesde, Date dateHasta, String pattern){
        SimpleDateFormat sim = new SimpleDateFormat(pattern, new Locale("es"));

        // Recurses once per day toward dateHasta from either side. It ends when a whole-day step
        // lands on the same calendar day as dateHasta, whatever the time of day. Entries are
        // joined with " , " and uppercased.
        return (dateDesde.before(dateHasta) && !isSameDay(dateDesde, dateHasta)) ? ("'"+sim.format(dateDesde)+"' , "+stringEntreFechas(DateUtils.subtractDay(dateDesde, -1), dateHasta, pattern)).toUpperCase() :
                ((dateDesde.after(dateHasta) && !isSameDay(dateDesde, dateHasta)) ? ("'"+sim.format(dateDesde)+"' , "+stringEntreFechas(DateUtils.subtractDay(dateDesde, 1), dateHasta, pattern)).toUpperCase():
                        ("'"+sim.format(dateDesde)+"'").toUpperCase());
    }

}
