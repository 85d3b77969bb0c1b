/*
 * Searches protocols by an origin number and a protocol number. onCreateView copies the role and
 * login values from the arguments into inherited fields. It moves focus from the origin field to
 * the protocol field once three characters are typed. On the search button it validates both
 * fields, parses them as integers and calls the Conexion query that matches the role, passing this
 * fragment as llamador.
 */
package com.brabelia.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.brabelia.R;
import com.brabelia.utils.Conexion;

public class BusquedaPorProtocoloFragment extends MenuBusquedasFragment {

    private Conexion conexion;

    public static BusquedaPorProtocoloFragment newInstance(String tipoUsuario, String tipoDocMat, String usuario, String clave) {
        BusquedaPorProtocoloFragment fragment = new BusquedaPorProtocoloFragment();
        Bundle args = new Bundle();
        args.putString("rol", tipoUsuario);
        args.putString("tipoDocMat", tipoDocMat);
        // The same value is stored under both "tipoDocMat" and "tipoDoc"; onCreateView reads only
        // "tipoDocMat".
        args.putString("tipoDoc", tipoDocMat);
        args.putString("usuario", usuario);
        args.putString("clave", clave);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {

        final View rootView = inflater.inflate(R.layout.fragment_busqueda_por_protocolo, container, false);

        final EditText editOrigen = (EditText) rootView.findViewById(R.id.origen);
        final EditText editProtocolo = (EditText) rootView.findViewById(R.id.protocolo);

        editProtocolo.setFocusable(true);

        // This fires on every change, so whenever the origin text is three or more characters
        // long, even while an existing value is being edited, focus jumps to the protocol field.
        editOrigen.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() >= 3) {
                    editProtocolo.requestFocus();
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Arguments are copied only when present. provincia is not read from them, so the doctor
        // query uses whatever the inherited field holds.
        if(getArguments().get("rol") != null)
    	    rol = (String) getArguments().get("rol");

        if(getArguments().get("tipoDocMat") != null)
        	tipoDocMat = (String) getArguments().get("tipoDocMat");
        if(getArguments().get("usuario") != null)
        	usuario = (String) getArguments().get("usuario");
        if(getArguments().get("clave") != null)
        	clave = (String) getArguments().get("clave");

        llamador = this;

        conexion = new Conexion(getActivity());

        Button botonBuscar = (Button) rootView.findViewById(R.id.boton_busqueda_protocolo);
        botonBuscar.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {

                if (datosEntradaValidos(rootView)) {
                    // Both texts are parsed only after validation has confirmed that each field is
                    // non-blank.
                    Integer origen = Integer.parseInt(editOrigen.getText().toString());
                    Integer protocolo = Integer.parseInt(editProtocolo.getText().toString());

                    // Role P uses the patient query without role or provincia; M and MO use the
                    // doctor query with both; any other role sends nothing.
                    if (rol.equalsIgnoreCase("P")) {
                        conexion.getListaProtocolosPacientePorProtocolo(llamador, tipoDocMat, usuario, clave, origen, protocolo);
                    } else if (rol.equalsIgnoreCase("M") || rol.equalsIgnoreCase("MO")) {
                        conexion.getListaProtocolosMedicoPorProtocolo(llamador, rol, provincia, tipoDocMat, usuario, clave, origen, protocolo);
                    }
                }
            }

        });

        return rootView;
    }

    /**
     * Looks up the two fields again from the root view and checks origin before protocol. At most
     * one toast appears per click, and an empty origin is reported even when the protocol is empty
     * too.
     */
    private boolean datosEntradaValidos(View rootView) {
        boolean valido = true;
        EditText editOrigen = (EditText) rootView.findViewById(R.id.origen);
        EditText editProtocolo = (EditText) rootView.findViewById(R.id.protocolo);

        if (editOrigen.getText() == null || editOrigen.getText().toString().trim().equals("")) {
            Toast.makeText(getActivity(), "Debe Ingresar un Origen", Toast.LENGTH_LONG).show();
            valido = false;
        } else if (editProtocolo.getText() == null || editProtocolo.getText().toString().trim().equals("")) {
            Toast.makeText(getActivity(), "Debe Ingresar un Nro. de Protocolo", Toast.LENGTH_LONG).show();
            valido = false;
        }

        return valido;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }
}
