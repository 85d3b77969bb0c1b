/*
 * Lets the user send a suggestion by mail. The button only asks Conexion for the destination
 * address. Conexion answers through this fragment's ProcesarTexto methods: procesar builds a mail
 * intent with the address and the typed text, and anular shows the error in a toast.
 */
package com.brabelia.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.brabelia.R;
import com.brabelia.utils.Conexion;
import com.brabelia.utils.ProcesarTexto;

/**
 * El usuario escribe una sugerencia, se pide al servidor la dirección de sugerencias y se arma un
 * e-mail con el texto. La dirección llega por procesar y los errores por anular.
 */
public class SugerenciasFragment extends BaseFragment implements ProcesarTexto {

    private static final String LOG_TAG = SugerenciasFragment.class.getSimpleName();

    private EditText editSugerencia;

    public static SugerenciasFragment newInstance() {
        SugerenciasFragment fragment = new SugerenciasFragment();
        return fragment;
    }

    public SugerenciasFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sugerencias, container, false);

        editSugerencia = (EditText) view.findViewById(R.id.editSugerencia);
        Button botonEnviar = (Button) view.findViewById(R.id.boton_enviar_sugerencia);
        botonEnviar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing is sent from here; the reply arrives later in procesar or anular.
                new Conexion(getActivity()).getEmailSugerencia(SugerenciasFragment.this);
            }
        });

        return view;
    }

    @Override
    public void procesar(String email) {
        Log.i(LOG_TAG, "Enviando sugerencia a: " + email);
        Intent intentEmail = new Intent(Intent.ACTION_SEND);
        // The message/rfc822 type limits the chooser to apps that handle e-mail.
        intentEmail.setType("message/rfc822");
        // EXTRA_EMAIL takes an array of recipients; here it holds one.
        intentEmail.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
        intentEmail.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.opcion_sugerencias));
        // The text is read when the address arrives, not when the button was tapped, so any edits
        // made in between are included.
        intentEmail.putExtra(Intent.EXTRA_TEXT, editSugerencia.getText().toString());
        startActivity(Intent.createChooser(intentEmail, getString(R.string.seleccione_cliente) + ":"));
    }

    @Override
    public void anular(String error) {
        Log.e(LOG_TAG, "Error al obtener el email de sugerencias: " + error);
        Toast.makeText(getActivity(), getString(R.string.error) + ": " + error, Toast.LENGTH_LONG).show();
    }
}
