/*
 * Lets a user pick a from date and a to date, then runs a protocol search over that range.
 * newInstance packs the role and login values into the arguments, and onCreateView copies them
 * into fields inherited from MenuBusquedasFragment and wires the buttons. The date dialog reports
 * back through onDateSet, which writes the picked date into one of two TextViews. The search
 * button reads those TextViews and picks the Conexion query from the role, passing this fragment
 * as llamador.
 */
package com.brabelia.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.fourmob.datetimepicker.date.DatePickerDialog;
import com.brabelia.R;
import com.brabelia.utils.Conexion;

import java.util.Calendar;

public class BusquedaPorFechasFragment extends MenuBusquedasFragment implements DatePickerDialog.OnDateSetListener {

    private TextView mFechaDesde;
    private TextView mFechaHasta;

    private Conexion conexion;

    /**
     * Tags given to the shared date dialog when it is shown. onDateSet compares the dialog's tag
     * against them to decide which field gets the picked date, and onCreateView uses them to find
     * a restored dialog after recreation.
     */
    private final String DATEPICKER_DESDE_TAG = "datepickerdesde";
    private final String DATEPICKER_HASTA_TAG = "datepickerhasta";

    public BusquedaPorFechasFragment() {
    }

    public static BusquedaPorFechasFragment newInstance(String tipoUsuario, String tipoDocMat, String usuario, String clave, String provincia) {
        BusquedaPorFechasFragment fragment = new BusquedaPorFechasFragment();
        Bundle args = new Bundle();
        args.putString("rol", tipoUsuario);
        args.putString("tipoDocMat", tipoDocMat);
        // The same value is stored under both "tipoDocMat" and "tipoDoc"; onCreateView reads only
        // "tipoDocMat".
        args.putString("tipoDoc", tipoDocMat);
        args.putString("usuario", usuario);
        args.putString("clave", clave);
        args.putString("provincia", provincia);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {

        final View rootView = inflater.inflate(R.layout.fragment_busqueda_por_fechas, container, false);

        mFechaDesde = (TextView) rootView.findViewById(R.id.tvFechaDesde);
        mFechaHasta = (TextView) rootView.findViewById(R.id.tvFechaHasta);

        // Each argument is copied only when present, so a missing key leaves the inherited field
        // with whatever it already held.
        if(getArguments().get("rol") != null)
        	rol = (String) getArguments().get("rol");
        if(getArguments().get("tipoDocMat") != null)
        	tipoDocMat = (String) getArguments().get("tipoDocMat");
        if(getArguments().get("usuario") != null)
        	usuario = (String) getArguments().get("usuario");
        if(getArguments().get("clave") != null)
        	clave = (String) getArguments().get("clave");
        if(getArguments().get("provincia") != null)
        	provincia = (String) getArguments().get("provincia");

        // Instanciando e inicializando el Dialogo del Datepicker
        final Calendar calendar = Calendar.getInstance();
        // One dialog, set to today's date, serves both buttons; only the tag passed to show
        // decides whether the result goes to the from field or the to field.
        final DatePickerDialog datePickerDialog = DatePickerDialog.newInstance(this, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH),false);

        rootView.findViewById(R.id.btnChangeDate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                datePickerDialog.setYearRange(1985, 2028);
                datePickerDialog.show(getFragmentManager(), DATEPICKER_DESDE_TAG);
            }
        });

        rootView.findViewById(R.id.btnChangeDate2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                datePickerDialog.setYearRange(1985, 2028);
                datePickerDialog.show(getFragmentManager(), DATEPICKER_HASTA_TAG);
            }
        });

        // A non-null bundle means the fragment is being recreated. Any dialog the fragment manager
        // restored under either tag gets this new instance as its listener, so a date picked in it
        // still updates the new views.
        if (bundle != null) {
            DatePickerDialog dpd = (DatePickerDialog) getFragmentManager().findFragmentByTag(DATEPICKER_DESDE_TAG);
            if (dpd != null) {
                dpd.setOnDateSetListener(this);
            }

            dpd = (DatePickerDialog) getFragmentManager().findFragmentByTag(DATEPICKER_HASTA_TAG);
            if (dpd != null) {
                dpd.setOnDateSetListener(this);
            }
        }

        llamador = this;

        conexion = new Conexion(getActivity());

        Button botonBuscar = (Button) rootView.findViewById(R.id.boton_busqueda_fechas);
        botonBuscar.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {

                String fechaDesde = mFechaDesde.getText().toString();
                String fechaHasta = mFechaHasta.getText().toString();

                // While a field still shows its placeholder text the bound is unset, so a wide
                // default is used: the from side falls back to 01/01/2000 and the to side to
                // 01/01/2099, leaving that end of the range open.
                if (fechaDesde.equalsIgnoreCase(getString(R.string.fecha_desde))) {
                    fechaDesde = "01/01/2000";
                }

                if (fechaHasta.equalsIgnoreCase(getString(R.string.fecha_hasta))) {
                    fechaHasta = "01/01/2099";
                }

                // Roles M and MO use the doctor query, which also receives the role; P uses the
                // patient query without it; any other role sends nothing.
                if (rol.equalsIgnoreCase("M") || rol.equalsIgnoreCase("MO")) {
                    conexion.getListaProtocolosMedicoPorFecha(llamador, rol, tipoDocMat, usuario, clave, provincia, fechaDesde, fechaHasta);
                } else if (rol.equalsIgnoreCase("P")) {
                    conexion.getListaProtocolosPacientePorFecha(llamador, tipoDocMat, usuario, clave, provincia, fechaDesde, fechaHasta);
                }
            }

        });

        return rootView;
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDateSet(DatePickerDialog datePickerDialog, int year, int month, int day) {
        // The month arrives zero-based, hence the plus one. No zero padding is added, so day 7
        // with month index 0 gives text starting 7/1/ rather than 07/01/.
        String fecha = day + "/" + (month + 1) + "/" + year;
        if (datePickerDialog.getTag().equalsIgnoreCase(DATEPICKER_DESDE_TAG)) {
            mFechaDesde.setText(fecha);
        } else if (datePickerDialog.getTag().equalsIgnoreCase(DATEPICKER_HASTA_TAG)) {
            mFechaHasta.setText(fecha);
        }
    }
}
