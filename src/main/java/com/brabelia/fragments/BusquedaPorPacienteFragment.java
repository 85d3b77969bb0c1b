/*
 * Lets a doctor search protocols by patient text. newInstance fixes the role to "M" and stores the
 * login values, and onCreateView copies them into inherited fields. It also clears the placeholder
 * when the field is touched. The search button runs the doctor query through Conexion only after
 * datosEntradaValidos accepts the typed text.
 */
package com.brabelia.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.brabelia.R;
import com.brabelia.utils.Conexion;

public class BusquedaPorPacienteFragment extends MenuBusquedasFragment {

    private Conexion conexion;

    private EditText mPaciente;

    public static BusquedaPorPacienteFragment newInstance(String tipoDocMat, String usuario, String clave) {
        BusquedaPorPacienteFragment fragment = new BusquedaPorPacienteFragment();
        Bundle args = new Bundle();
        // The role is fixed here rather than passed in, and no provincia is put in the arguments,
        // so the search sends whatever the inherited provincia field holds.
        args.putString("rol", "M");
        args.putString("tipoDocMat", tipoDocMat);
        args.putString("tipoDoc", tipoDocMat);
        args.putString("usuario", usuario);
        args.putString("clave", clave);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {

        final View rootView = inflater.inflate(R.layout.fragment_busqueda_por_paciente, container, false);
        
        if(getArguments().get("rol") != null)
        	rol = (String) getArguments().get("rol");
        if(getArguments().get("tipoDocMat") != null)
        	tipoDocMat = (String) getArguments().get("tipoDocMat");
        if(getArguments().get("usuario") != null)
        	usuario = (String) getArguments().get("usuario");
        if(getArguments().get("clave") != null)
        	clave = (String) getArguments().get("clave");

        mPaciente = (EditText) rootView.findViewById(R.id.etPaciente);
        // Touching the field removes the placeholder text "Paciente" so typing starts from empty.
        // Returning false lets the EditText still handle the touch itself, such as placing the
        // cursor and opening the keyboard.
        mPaciente.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (mPaciente.getText().toString().equalsIgnoreCase("Paciente")) {
                    mPaciente.setText("");
                }
                return false;
            }
        });

        llamador = this;

        conexion = new Conexion(getActivity());

        Button botonBuscar = (Button) rootView.findViewById(R.id.boton_busqueda_paciente);
        botonBuscar.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {

                // Invalid input stops here after a toast. Since newInstance fixes the role at "M",
                // the role check below passes when that factory was used.
                if (datosEntradaValidos()) {
                    if (rol.equalsIgnoreCase("M") || rol.equalsIgnoreCase("MO")) {
                        conexion.getListaProtocolosMedicoPorPaciente(llamador, rol, provincia, tipoDocMat, usuario, clave, mPaciente.getText().toString());
                    }
                }
            }

        });

        return rootView;
    }

    /**
     * Returns true when the input is usable: not blank and at least 4 characters after trimming.
     * Otherwise it shows one toast and returns false.
     */
    private boolean datosEntradaValidos() {
        boolean valido = true;

        if (mPaciente.getText() == null || mPaciente.getText().toString().trim().equals("")) {
            Toast.makeText(getActivity(), getText(R.string.debe_ingresar_paciente), Toast.LENGTH_LONG).show();
            valido = false;
        } else if (mPaciente.getText().toString().trim().length() < 4) {
            Toast.makeText(getActivity(), getText(R.string.debe_ingresar_cuatro_caracteres), Toast.LENGTH_LONG).show();
            valido = false;
        }

        return valido;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }
}
