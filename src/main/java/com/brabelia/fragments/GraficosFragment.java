/*
 * Shows a line chart of one lab determination's results over time, plus an options menu to switch
 * to another available determination. onCreateView reads the chart descriptor from the arguments
 * and the saved login data from SharedPreferences, then asks Conexion for the results and passes
 * itself as the ProcesarDatos callback. procesar works out the date and value ranges,
 * mostrarPuntos builds the line and axes, and resetViewport fixes the visible window. The
 * descriptor and the list of available charts are static fields, so every instance shares them.
 * The map from x position to date, filled by mostrarPuntos, lets the touch listener show the exact
 * date of a tapped point.
 */
package com.brabelia.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.brabelia.R;
import com.brabelia.dto.DtoGraficoDeterminacion;
import com.brabelia.dto.DtoResultadoGrafico;
import com.brabelia.utils.Conexion;
import com.brabelia.utils.DateUtils;
import com.brabelia.utils.ProcesarDatos;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import lecho.lib.hellocharts.gesture.ZoomType;
import lecho.lib.hellocharts.listener.LineChartOnValueSelectListener;
import lecho.lib.hellocharts.model.Axis;
import lecho.lib.hellocharts.model.AxisValue;
import lecho.lib.hellocharts.model.Line;
import lecho.lib.hellocharts.model.LineChartData;
import lecho.lib.hellocharts.model.PointValue;
import lecho.lib.hellocharts.model.ValueShape;
import lecho.lib.hellocharts.model.Viewport;
import lecho.lib.hellocharts.view.LineChartView;

public class GraficosFragment extends Fragment implements ProcesarDatos {

    private static String LOG_TAG = GraficosFragment.class.getSimpleName();
    private TextView mTituloBarraGraficos;
    /**
     * Static, so every instance shares it; both factories and onCreateView overwrite it, and
     * mostrarPuntos reads its unit for the Y axis name.
     */
    private static DtoGraficoDeterminacion dtoGrafico;
    /**
     * Static list that the menu item ids index into; the first factory sets it, and
     * onCreateOptionsMenu sets it again from the arguments.
     */
    private static List<DtoGraficoDeterminacion> graficosDisponibles;
    /**
     * Maps each point's x coordinate (days since the earliest result plus the margin) to its
     * result date. Results on the same day share a key, so the later one overwrites the earlier.
     */
    private HashMap<Float, Date> relacionPuntoFecha;
    private LineChartView chart;
    private LineChartData data;
    /**
     * Crea una nueva instancia del Fragmento de Graficos
     *
     * @param grafico Información del grafico
     * @return Una nueva instancia del fragmento Graficos
     */
    public static GraficosFragment newInstance(DtoGraficoDeterminacion grafico, List<DtoGraficoDeterminacion> graficos) {
        GraficosFragment fragment = new GraficosFragment();
        Bundle args = new Bundle();
        // Sets the static fields as well as the Bundle, so the new values are visible even before
        // the arguments are read.
        dtoGrafico = grafico;
        graficosDisponibles = graficos;
        args.putSerializable("dtoGrafico", grafico);
        args.putSerializable("graficosDisponibles", (Serializable) graficos);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Crea una nueva instancia del Fragmento de Graficos
     *
     * @param grafico         Información del grafico
     * @param historiaClinica Id de la Historia Clinica
     * @return Una nueva instancia del fragmento Graficos

     */
    public static GraficosFragment newInstance(DtoGraficoDeterminacion grafico, List<DtoGraficoDeterminacion> graficosDisponibles, String historiaClinica) {
        GraficosFragment fragment = new GraficosFragment();
        Bundle args = new Bundle();
        // Unlike the other factory, this one leaves the static list alone; onCreateOptionsMenu
        // reloads it from the arguments.
        dtoGrafico = grafico;
        args.putSerializable("dtoGrafico", grafico);
        args.putSerializable("histClinica", historiaClinica);
        args.putSerializable("graficosDisponibles", (Serializable) graficosDisponibles);
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_graficos, container, false);
        setHasOptionsMenu(true);
        //Si no tengo parametros quiere decir que estoy volviendo
        if (getArguments().get("dtoGrafico") != null) {
            dtoGrafico = (DtoGraficoDeterminacion) getArguments().get("dtoGrafico");
            // Only a logged-in session sends the request, using the user type, document, user,
            // password and province saved under "datosLogin". The clinical history id is optional
            // and defaults to an empty string.
            SharedPreferences settings = getActivity().getSharedPreferences("datosLogin", Context.MODE_PRIVATE);
            boolean estaLogeado = settings.getBoolean("estaLogeado", false);
            if (estaLogeado) {
                String historiaClinica = "";
                if (getArguments().get("histClinica") != null) {
                    historiaClinica = getArguments().get("histClinica").toString();
                }
                String tipoUsuario = settings.getString("tipoUsuarioLogeado", "");
                String tipoDocMat = settings.getString("tipoDocMatLogeado", "");
                String usuario = settings.getString("usuarioLogeado", "");
                String clave = settings.getString("claveLogeado", "");
                String provincia = settings.getString("provinciaLogeado", "");

                Conexion conexion = new Conexion(getActivity());

                // Passes this fragment as the callback, so the results come back through procesar.
                conexion.obtenerGraficoResultados(this, dtoGrafico, tipoUsuario, tipoDocMat, usuario, clave, historiaClinica, provincia);

                mTituloBarraGraficos = (TextView) rootView.findViewById(R.id.textoBarraGraficos);

                mTituloBarraGraficos.setText(dtoGrafico.getDeterminacion());
            } else {
                Toast.makeText(getActivity(), getString(R.string.ERROR_NO_USER_FOUND), Toast.LENGTH_LONG).show();
            }

            // The chart is only set up when a descriptor was passed, and procesar draws into this
            // view.
            chart = (LineChartView) rootView.findViewById(R.id.chart);
            chart.setOnValueTouchListener(new ValueTouchListener());
            chart.setZoomType(ZoomType.HORIZONTAL_AND_VERTICAL);
        }
        return rootView;

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (getArguments().get("graficosDisponibles") != null) {
            graficosDisponibles = (List<DtoGraficoDeterminacion>) getArguments().get("graficosDisponibles");
            // Each menu item's id is its index in the list, which onOptionsItemSelected uses to
            // pick the chosen chart.
            for (int i = 0; i < graficosDisponibles.size(); i++) {
                DtoGraficoDeterminacion grafico = graficosDisponibles.get(i);
                menu.add(Menu.NONE, i, Menu.NONE, grafico.getDeterminacion());

            }
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        String historiaClinica = "";
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        if (getArguments().get("histClinica") != null) {
            historiaClinica = getArguments().get("histClinica").toString();
        }

        // The chosen descriptor, the same list and the current clinical history id go into a new
        // fragment that replaces this one in R.id.container.
        GraficosFragment graficosFragment = GraficosFragment.newInstance(graficosDisponibles.get(id), graficosDisponibles, historiaClinica);

        fragmentManager.beginTransaction()
                .replace(R.id.container, graficosFragment)
                .commit();

        return super.onOptionsItemSelected(item);
    }

    /**
     * Modificar el view port de la gráfica.
     */
    private void resetViewport(float minimoY, float maximoY, float minimoX, float maximoX) {
        // Copies the current maximum viewport, then sets its bounds and uses the same rectangle as
        // both the maximum and the current viewport. This means the initial view is also the most
        // the user can zoom out.
        final Viewport v = new Viewport(chart.getMaximumViewport());

        v.bottom = minimoY;
        v.top = maximoY;
        v.left = minimoX;
        v.right = maximoX;
        chart.setMaximumViewport(v);
        chart.setCurrentViewport(v);
    }

    @Override
    public void procesar(Vector<Object> datos, Boolean aceptoTerminos, Boolean cambioClave, String terminos) {
        procesar(datos);
    }

    @Override
    public void procesar(Vector<Object> datos) {
        ArrayList<DtoResultadoGrafico> resultados = new ArrayList<DtoResultadoGrafico>();
        // The starting values act as +/- infinity, so the first result always replaces them as
        // long as it lies between -99999 and 99999.
        float minimoValor = 99999;
        float maximoValor = -99999;
        // The minimum date starts at the current time, so only results dated earlier lower it.
        Date fechaMinima = new Date();
        Date fechaMaxima = null;

        for (int i = 0; i < datos.size(); i++) {
            DtoResultadoGrafico punto = (DtoResultadoGrafico) datos.get(i);
            // Uses "not after" so a result on the same date as the current maximum also becomes
            // the new maximum.
            if (fechaMaxima == null || !fechaMaxima.after(punto.getFechaResultado())) {
                fechaMaxima = punto.getFechaResultado();
            }
            if (fechaMinima.after(punto.getFechaResultado())) {
                fechaMinima = punto.getFechaResultado();
            }
            if (minimoValor > punto.getResultado()) {
                minimoValor = punto.getResultado();
            }
            if (maximoValor < punto.getResultado()) {
                maximoValor = punto.getResultado();
            }
            resultados.add(punto);
        }

        int distanciaMaximaFecha = DateUtils.diffDaysBetweenDates(fechaMinima, fechaMaxima);
        // If all results fall on one day, the date span becomes 10. The margin is then 1, the
        // points sit at x=1 and the X range runs from 0 to 11.
        if (distanciaMaximaFecha == 0) {
            distanciaMaximaFecha = 10;
        }

        // The margin is truncated to whole days. For example, a 30-day span gives a margin of 3,
        // points from x=3 to x=33 and an X range from 0 to 33, so the right edge ends at the last
        // point. Spans under 10 days give a margin of 0.
        int diezPorcientoDistanciaFecha = (int) (distanciaMaximaFecha * 0.1);

        // Adds 20% padding above and below the values. For example, values from 4 to 9 give a
        // padding of 1.0 and a Y range from 3 to 10. If all values are equal, the padding is 10,
        // so a value of 5 gets a range from -5 to 15.
        float veintePorcDistValores = (float) ((maximoValor - minimoValor) * 0.2);
        if (veintePorcDistValores == 0) {
            veintePorcDistValores = 10;
        }
        mostrarPuntos(resultados, fechaMinima, diezPorcientoDistanciaFecha);
        // Automatic viewport calculation is turned off before the manual viewport is set, so the
        // chart does not recompute the range from the data and override the padding.
        chart.setViewportCalculationEnabled(false);
        resetViewport(minimoValor - veintePorcDistValores, maximoValor + veintePorcDistValores, 0, distanciaMaximaFecha + diezPorcientoDistanciaFecha);
    }

    /**
     * Copies the string character by character, because hellocharts labels take a char array.
     */
    private char[] pasarAChar(String entrada) {
        char[] salida = new char[entrada.length()];
        for (int i = 0; i < entrada.length(); i++) {
            salida[i] = entrada.charAt(i);
        }
        return salida;
    }

    private void mostrarPuntos(List<DtoResultadoGrafico> resultados, Date fechaMinima, int margen) {
        List<Line> lines = new ArrayList<Line>();
        List<PointValue> values = new ArrayList<PointValue>();
        // Builds a new map on each call, so only the points from the latest result set can be
        // looked up.
        relacionPuntoFecha = new HashMap<Float, Date>();
        for (int i = 0; i < resultados.size(); i++) {
            DtoResultadoGrafico punto = resultados.get(i);
            // Each point's x is the day difference from the earliest result plus the margin, and
            // its y is the result value, which is also used as its label.
            float j = (float) (DateUtils.diffDaysBetweenDates(fechaMinima, punto.getFechaResultado()));
            j = j + margen; //Para que no arranque el primer punto en 0
            Log.i(LOG_TAG, "Punto Dentro:" + j);
            PointValue p = new PointValue();
            p.set(j, punto.getResultado());
            p.setLabel(pasarAChar(Float.toString(punto.getResultado())));
            values.add(p);
            relacionPuntoFecha.put(j, punto.getFechaResultado());
        }
        Line line = new Line(values);
        line.setColor(getResources().getColor(R.color.hidalgo_oscuro));
        line.setShape(ValueShape.SQUARE);
        line.setCubic(false);
        line.setHasLabels(true);
        line.setHasLabelsOnlyForSelected(false);
        line.setHasLines(true);
        line.setHasPoints(true);
        lines.add(line);
        data = new LineChartData(lines);
        List<AxisValue> axisValues = new ArrayList<AxisValue>();
        //Puntos para las id de las filas del ejex
        for (int i = 0; i < resultados.size(); i++) {
            DtoResultadoGrafico punto = resultados.get(i);
            // Repeats the x calculation from the first loop, so each date tick lands exactly under
            // its point.
            float j = (float) (DateUtils.diffDaysBetweenDates(fechaMinima, punto.getFechaResultado()));
            j = j + margen; //Para que no arranque el primer punto en 0
            Log.i(LOG_TAG, "Punto Axis X:" + j);
            axisValues.add(new AxisValue(j, pasarAChar(DateUtils.getStringFromDate(punto.getFechaResultado(), DateUtils.FORMAT_FECHA_REDUCIDA))));
        }

        Axis axisX = new Axis(axisValues);
        axisX.setLineColor(getResources().getColor(R.color.hidalgo_barra));
        axisX.setTextColor(getResources().getColor(R.color.negro));
        axisX.setTextSize(10);
        Axis axisY = new Axis();
        axisY.setLineColor(getResources().getColor(R.color.hidalgo_barra));
        axisY.setTextColor(getResources().getColor(R.color.negro));
        axisY.setTextSize(10);
        axisX.setName(getString(R.string.fecha));
        axisY.setName(getString(R.string.valores) + "(" + dtoGrafico.getUnidad() + ")");
        data.setAxisXBottom(axisX);
        data.setAxisYLeft(axisY);
        data.setBaseValue(Float.NEGATIVE_INFINITY);

        chart.setLineChartData(data);
    }

    @Override
    public void anular(String error) {

    }

    /**
     * Shows a short toast with the tapped point's value and the full date, looked up in
     * relacionPuntoFecha by the point's x coordinate.
     */
    private class ValueTouchListener implements LineChartOnValueSelectListener {
        @Override
        public void onValueSelected(int lineIndex, int pointIndex, PointValue value) {
            Toast.makeText(getActivity(), getString(R.string.resultado) + ": " + value.getY() + " - " + getString(R.string.fecha) + ": " + DateUtils.getStringFromDate(relacionPuntoFecha.get(value.getX()), DateUtils.HIDALGO_PATTERN_FECHA), Toast.LENGTH_SHORT).show();

        }

        @Override
        public void onValueDeselected() {
        }
    }

}
