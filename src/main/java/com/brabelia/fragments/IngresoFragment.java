/*
 * Runs the login screen, where the user picks a kind (patient, doctor or dentist), an ID or
 * licence type and, for provincial licences, a province, then enters a number and a password.
 * Spinner listeners turn each selection into short codes kept in fields. The login button checks
 * the inputs and passes those codes to Conexion, with this fragment as the ProcesarDatos callback.
 * Conexion answers through procesar, which saves login data in the "datosLogin" preferences, may
 * show a terms dialog and hands the result list to the host activity, or through anular. mListener
 * must be set by onAttach before any result arrives.
 */
package com.brabelia.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.brabelia.R;
import com.brabelia.activities.SettingsActivity;
import com.brabelia.types.AccionType;
import com.brabelia.utils.Conexion;
import com.brabelia.utils.ProcesarDatos;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Implements ProcesarDatos so Conexion can deliver login results or errors back to this screen.
 */
public class IngresoFragment extends BaseFragment implements ProcesarDatos {

    /**
     * Holds "P", "M" or "MO" from combo1. It becomes "" when nothing is selected, and then the
     * login button does nothing.
     */
    private String tipoUsuario = "";
    /**
     * Patient document code taken from the combo2 position: D, C, E or P.
     */
    private String tipoDoc = "";
    /**
     * Licence code: N or P for doctors, ON or OP for dentists.
     */
    private String tipoMat = "";
    /**
     * Captured from the edit fields on each login click. Reused for preferences, the
     * terms-acceptance request and the next fragment.
     */
    private String usuario = "";
    private String clave = "";

    /**
     * Province code taken from the combo3 position, for example position 6 becomes "ENTRE_RIOS".
     */
    private String provincia = "";

    /**
     * Kept as fields because combo1's listener swaps combo2 between the document and licence
     * adapters.
     */
    private ArrayAdapter<String> adaptadorTipoDoc;
    private ArrayAdapter<String> adaptadorTipoMat;
    private ArrayAdapter<String> adaptadorProvincias;

    /**
     * combo1 selects the user kind, combo2 the document or licence type, and combo3 the province.
     */
    private Spinner combo1;
    private Spinner combo2;
    private Spinner combo3;
    private EditText editNumero;
    private EditText editClave;
    private TextView textoCombo2;
    private TextView textoCombo3;

    /**
     * Request code used when launching SettingsActivity. onActivityResult only logs and does not
     * check it.
     */
    private static final int SETTINGS_RESULT = 1;
    private static final String LOG_TAG = IngresoFragment.class.getSimpleName();

    /**
     * Set in onAttach and cleared in onDetach. procesar dereferences it, so results must arrive
     * while the fragment is attached.
     */
    protected OnFragmentInteractionListener mListener;

    /**
     * Stores the section number under the inherited ARG_SECTION_NUMBER key so it survives fragment
     * recreation.
     */
    public static IngresoFragment newInstance(int sectionNumber) {
        IngresoFragment fragment = new IngresoFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Android needs a public no-argument constructor to recreate the fragment. Use newInstance to
     * pass arguments.
     */
    public IngresoFragment() {
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_ingreso, container, false);

        // The order of every array here matters. The listeners map positions to codes, so user
        // kind 0,1,2 becomes P,M,MO and document 0..3 becomes D,C,E,P.
        final String[] opcionTipoUsuario = {getString(R.string.paciente),
                getString(R.string.medico), getString(R.string.odontologo)};
        final String[] opcionTipoDoc = {getString(R.string.dni), getString(R.string.libreta_civica),
                getString(R.string.libreta_enrolamiento), getString(R.string.pasaporte)};
        final String[] opcionTipoMat = { getString(R.string.nacional), getString(R.string.provincial)};
        // Its 24 entries line up with positions 0..23 in combo3's listener. Reordering or adding
        // an entry needs the same change there.
        final String[] opcionProvincias = {"Buenos Aires", "Catamarca", "Córdoba", "Corrientes", "Chaco",
                "Chubut", "Entre Ríos", "Formosa", "Jujuy", "La Pampa", "La Rioja", "Mendoza",
                "Misiones", "Neuquén", "Río Negro", "Salta", "San Juan", "San Luis", "Santa Cruz",
                "Santa Fe", "Santiago del Estero", "Tierra del Fuego", "Tucumán", "Otra"};

        combo1 = (Spinner) view.findViewById(R.id.combo1);
        combo2 = (Spinner) view.findViewById(R.id.combo2);
        combo3 = (Spinner) view.findViewById(R.id.combo3);
        textoCombo2 = (TextView) view.findViewById(R.id.texto2);
        textoCombo3 = (TextView) view.findViewById(R.id.texto3);
        editNumero = (EditText) view.findViewById(R.id.editNumero);
        editClave = (EditText) view.findViewById(R.id.editClave);
        final TextView renglon1 = (TextView) view.findViewById(R.id.renglon_uno);
        TextView olvidoClave = (TextView) view.findViewById(R.id.olvido_clave);
        // Replaces the container with the password-reset screen. Adding it to the back stack lets
        // Back return to this login form.
        olvidoClave.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Fragment blanqueoFragment = new BlanqueoClaveFragment();
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.replace(R.id.container, blanqueoFragment);
                transaction.addToBackStack(null);
                transaction.commit();
            }
        });

        // Tapping the legend line opens its full current text in a dialog. That text changes with
        // the selected user kind.
        View.OnClickListener listenerTexto = new View.OnClickListener() {
            public void onClick(View v) {
                AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
                alertDialog.setMessage(renglon1.getText() + "\n");
                alertDialog.show();
            }
        };
        renglon1.setOnClickListener(listenerTexto);

        adaptadorTipoDoc = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, opcionTipoDoc);
        adaptadorTipoDoc.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        adaptadorTipoMat = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, opcionTipoMat);
        adaptadorTipoMat.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // combo2 starts with the licence adapter. combo1's selection listener replaces it to match
        // the kind actually chosen.
        combo2.setAdapter(adaptadorTipoMat);

        adaptadorProvincias = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, opcionProvincias);
        adaptadorProvincias.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        combo3.setAdapter(adaptadorProvincias);

        ArrayAdapter<String> adaptadorTipoUsuario = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, opcionTipoUsuario);
        adaptadorTipoUsuario.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        combo1.setAdapter(adaptadorTipoUsuario);

        SharedPreferences settings = getActivity().getSharedPreferences("datosLogin", Context.MODE_PRIVATE);
        String tipoUsuarioLogeado = settings.getString("tipoUsuarioLogeado", "");
        // Uses the previously logged-in kind to preselect adapters. An empty or unknown value
        // leaves the adapters set above unchanged.
        coordinarCombos(tipoUsuarioLogeado);

        // Reads the position according to the current tipoUsuario, so it depends on combo1's
        // listener having set that field first.
        combo2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // For a patient the province is never needed, so it is hidden. Position 2, for
                // example, sets tipoDoc to "E".
                if (tipoUsuario.equalsIgnoreCase("P")) {
                    combo3.setVisibility(View.GONE);
                    textoCombo3.setVisibility(View.GONE);
                    if (position == 0) {
                        tipoDoc = "D";
                    } else if (position == 1) {
                        tipoDoc = "C";
                    } else if (position == 2) {
                        tipoDoc = "E";
                    } else if (position == 3) {
                        tipoDoc = "P";
                    }
                } else if (tipoUsuario.equalsIgnoreCase("M")) {
                    // Only a provincial licence (position 1) shows the province spinner. A
                    // national one hides it again after combo1 made it visible.
                    if (position == 0) {
                        tipoMat = "N";
                        combo3.setVisibility(View.GONE);
                        textoCombo3.setVisibility(View.GONE);
                    } else if (position == 1) {
                        tipoMat = "P";
                        combo3.setVisibility(View.VISIBLE);
                        textoCombo3.setVisibility(View.VISIBLE);
                    }
                } else if (tipoUsuario.equalsIgnoreCase("MO")) {
                    if (position == 0) {
                        tipoMat = "ON";
                        combo3.setVisibility(View.GONE);
                        textoCombo3.setVisibility(View.GONE);
                    } else if (position == 1) {
                        tipoMat = "OP";
                        combo3.setVisibility(View.VISIBLE);
                        textoCombo3.setVisibility(View.VISIBLE);
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                // Clears the user kind, not tipoDoc, which disables the login button until combo1
                // fires again.
                tipoUsuario = "";
            }

        });

        combo3.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // Maps the position to a code that matches opcionProvincias, for example position
                // 19 ("Santa Fe") becomes "SANTA_FE".
                if (position == 0) {
                    provincia = "BUENOS_AIRES";
                } else   if (position == 1) {
                    provincia = "CATAMARCA";
                } else   if (position == 2) {
                    provincia = "CORDOBA";
                } else   if (position == 3) {
                    provincia = "CORRIENTES";
                } else   if (position == 4) {
                    provincia = "CHACO";
                } else   if (position == 5) {
                    provincia = "CHUBUT";
                } else   if (position == 6) {
                    provincia = "ENTRE_RIOS";
                } else   if (position == 7) {
                    provincia = "FORMOSA";
                } else   if (position == 8) {
                    provincia = "JUJUY";
                } else   if (position == 9) {
                    provincia = "LA_PAMPA";
                } else   if (position == 10) {
                    provincia = "LA_RIOJA";
                } else   if (position == 11) {
                    provincia = "MENDOZA";
                } else   if (position == 12) {
                    provincia = "MISIONES";
                } else   if (position == 13) {
                    provincia = "NEUQUEN";
                } else   if (position == 14) {
                    provincia = "RIO_NEGRO";
                } else   if (position == 15) {
                    provincia = "SALTA";
                } else   if (position == 16) {
                    provincia = "SAN_JUAN";
                } else   if (position == 17) {
                    provincia = "SAN_LUIS";
                } else   if (position == 18) {
                    provincia = "SANTA_CRUZ";
                } else   if (position == 19) {
                    provincia = "SANTA_FE";
                } else   if (position == 20) {
                    provincia = "SANTIAGO_DEL_ESTERO";
                } else   if (position == 21) {
                    provincia = "TIERRA_DEL_FUEGO";
                } else   if (position == 22) {
                    provincia = "TUCUMAN";
                } else   if (position == 23) {
                    provincia = "OTRA";
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                // An empty province is still passed to Conexion if login happens in this state.
                provincia = "";
            }

        });

        combo1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // Each branch relabels combo2, swaps its adapter and sets the legend before
                // recording the kind code. Both professional kinds show the province row until
                // combo2's listener decides by licence type.
                if (position == 0) {
                    textoCombo2.setText(getString(R.string.tipo_documento_label));
                    renglon1.setText(getText(R.string.leyenda_pacientes));
                    combo2.setAdapter(adaptadorTipoDoc);
                    textoCombo3.setVisibility(View.GONE);
                    combo3.setVisibility(View.GONE);
                    tipoUsuario = "P";
                } else if (position == 1) {
                    textoCombo2.setText(getString(R.string.tipo_matricula_label));
                    renglon1.setText(getText(R.string.leyenda_atencion_profesional));
                    combo2.setAdapter(adaptadorTipoMat);
                    textoCombo3.setVisibility(View.VISIBLE);
                    combo3.setVisibility(View.VISIBLE);
                    combo3.setAdapter(adaptadorProvincias);
                    tipoUsuario = "M";
                } else if (position == 2) {
                    textoCombo2.setText(getString(R.string.tipo_matricula_label));
                    renglon1.setText(getText(R.string.leyenda_atencion_profesional));
                    combo2.setAdapter(adaptadorTipoMat);
                    textoCombo3.setVisibility(View.VISIBLE);
                    combo3.setVisibility(View.VISIBLE);
                    combo3.setAdapter(adaptadorProvincias);
                    tipoUsuario = "MO";
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                tipoUsuario = "";
            }

        });

        // Captures the fragment because, inside the anonymous listener, this refers to the
        // listener and not to the ProcesarDatos callback.
        final IngresoFragment fragment = this;

        Button botonLogin = (Button) view.findViewById(R.id.boton_login);
        botonLogin.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Values are read at click time, so later edits before the server replies do not
                // change what procesar stores.
                usuario = editNumero.getText().toString();
                clave = editClave.getText().toString();
                // Only P, M and MO start a request. Any other value, including "", makes the click
                // a no-op.
                if (tipoUsuario.equalsIgnoreCase("P")) {
                    if (datosEntradaPacienteValidos()) {
                        Conexion conexion = new Conexion(v.getContext());
                        // Conexion reports back through procesar or anular on this fragment.
                        conexion.obtenerProtocolosPaciente(fragment, tipoDoc, usuario, clave);
                    }
                } else if (tipoUsuario.equalsIgnoreCase("M") || tipoUsuario.equalsIgnoreCase("MO")) {
                    if (datosEntradaMedicoValidos()) {
                        Conexion conexion = new Conexion(v.getContext());
                        // provincia is sent even for national licences and holds whatever combo3
                        // last selected.
                        conexion.obtenerProtocolosMedico(fragment, tipoUsuario, tipoMat, usuario, clave, provincia);
                    }
                }
            }

            // Checks the number before the password and reports only the first missing field.
            // Whitespace-only text counts as empty.
            private boolean datosEntradaPacienteValidos() {
                boolean resultado = true;
                if (editNumero.getText() == null || editNumero.getText().toString().trim().equals("")) {
                    Toast.makeText(getActivity(), getString(R.string.debe_ingresar_documento), Toast.LENGTH_LONG).show();
                    resultado = false;
                } else if (editClave.getText() == null || editClave.getText().toString().trim().equals("")) {
                    Toast.makeText(getActivity(), getString(R.string.debe_ingresar_contrasena), Toast.LENGTH_LONG).show();
                    resultado = false;
                }
                return resultado;
            }

            // Same checks as for patients, but the first message asks for a licence number instead
            // of a document.
            private boolean datosEntradaMedicoValidos() {
                boolean resultado = true;
                if (editNumero.getText() == null || editNumero.getText().toString().trim().equals("")) {
                    Toast.makeText(getActivity(), getString(R.string.debe_ingresar_matricula), Toast.LENGTH_LONG).show();
                    resultado = false;
                } else if (editClave.getText() == null || editClave.getText().toString().trim().equals("")) {
                    Toast.makeText(getActivity(), getString(R.string.debe_ingresar_contrasena), Toast.LENGTH_LONG).show();
                    resultado = false;
                }
                return resultado;
            }

        });

        // Clears both fields every time the view is rebuilt, so returning to this screen never
        // shows old credentials.
        editNumero.setText("");
        editClave.setText("");

        return view;
    }

    /**
     * Picks the adapters that fit a saved user kind. Values other than P, M or MO are ignored.
     */
    private void coordinarCombos(String tipoUser) {
        if (tipoUser.equalsIgnoreCase("P")) {
            combo2.setAdapter(adaptadorTipoDoc);
        } else if (tipoUser.equalsIgnoreCase("M") || tipoUser.equalsIgnoreCase("MO")) {
            combo2.setAdapter(adaptadorTipoMat);
            combo3.setAdapter(adaptadorProvincias);
        }
    }

    /**
     * Marks the session as logged in and saves the codes and credentials with apply, which writes
     * asynchronously. Patients store tipoDoc under tipoDocMatLogeado and professionals store
     * tipoMat there. The last provinciaLogeado put runs for every kind, so a patient also gets the
     * current province value.
     */
    private void almacenarSharedPreferences() {
        SharedPreferences settings = getActivity().getSharedPreferences("datosLogin", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("estaLogeado", true);
        editor.putString("tipoUsuarioLogeado", tipoUsuario);
        if (tipoUsuario.equalsIgnoreCase("P")) {
            editor.putString("tipoDocMatLogeado", tipoDoc);
        } else {
            editor.putString("provinciaLogeado", provincia);
            editor.putString("tipoDocMatLogeado", tipoMat);
        }
        editor.putString("usuarioLogeado", usuario);
        editor.putString("claveLogeado", clave);
        editor.putString("provinciaLogeado", provincia);
        editor.apply();
    }

    /**
     * Saves the raw spinner positions and field text with commit, which writes synchronously. It
     * is called only when a non-null result list arrives.
     */
    private void almacenarValoresCombos() {
        SharedPreferences settings = getActivity().getSharedPreferences("datosLogin", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("combo1", combo1.getSelectedItemPosition());
        editor.putInt("combo2", combo2.getSelectedItemPosition());
        editor.putInt("combo3", combo3.getSelectedItemPosition());
        editor.putString("usuario", editNumero.getText().toString());
        editor.putString("clave", editClave.getText().toString());
        editor.commit();
    }

    /**
     * Handles a successful login. With cambioClave true, the terms dialog appears only if terms
     * are not accepted and has no follow-up activity. With cambioClave false, SettingsActivity
     * starts at once if terms were accepted, otherwise the dialog launches it on Yes. In every
     * branch the result list is processed right away without waiting for the dialog.
     */
    @Override
    public void procesar(Vector<Object> listaProtocolos, Boolean aceptoTerminos, Boolean cambioClave, String terminos) {
        SharedPreferences settings = getActivity().getSharedPreferences("datosLogin", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        // Writes the flag synchronously before the other login data, which is written with apply.
        editor.putBoolean("cambioClave", cambioClave);
        editor.commit();

        almacenarSharedPreferences();

        Log.i(LOG_TAG, "Cambio clave: " + cambioClave + " - Acepto Terminos: " + aceptoTerminos);
        if (cambioClave) {
            if (!aceptoTerminos) {
                // A null intent means pressing Yes only records acceptance and does not open
                // another screen.
                mostrarDialogTerminos(terminos, null);
            }
            procesar(listaProtocolos);
        } else {
            Intent intentProximo = new Intent(getActivity(), SettingsActivity.class);
            if (aceptoTerminos) {
                startActivityForResult(intentProximo, SETTINGS_RESULT);
                procesar(listaProtocolos);
            } else {
                mostrarDialogTerminos(terminos, intentProximo);
                procesar(listaProtocolos);
            }
        }
    }

    /**
     * Shows the HTML terms in a dialog that cannot be cancelled, so the user must choose. It
     * captures Conexion, the fragment manager and the activity up front, so the click handler does
     * not call getActivity later.
     */
    public void mostrarDialogTerminos(String terminos, final Intent proximoIntent) {
        final Conexion conexion = new Conexion(getActivity());
        final FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        final Activity actividad = getActivity();
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Fragment fragment;
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Each value is a one-element list. Patients send tipoDoc, and
                        // professionals send tipoMat with the same number repeated as numMat.
                        Map<String, List<String>> params = new HashMap<>();
                        params.put("usuario", Arrays.asList(usuario));
                        params.put("password", Arrays.asList(clave));
                        params.put("tipoUsuario", Arrays.asList(tipoUsuario));
                        if (tipoUsuario.equalsIgnoreCase("P")) {
                            params.put("tipoDoc", Arrays.asList(tipoDoc));
                            Log.i(LOG_TAG, "Aceptando terminos de paciente: " + tipoDoc + usuario);
                        } else {
                            params.put("tipoMat", Arrays.asList(tipoMat));
                            params.put("numMat", Arrays.asList(usuario));
                            Log.i(LOG_TAG, "Aceptando terminos de medico: " + tipoMat + usuario);
                        }
                        conexion.actualizarAceptoTerminos(params);
                        if (proximoIntent != null) {
                            // Started from the activity, so the result goes to the activity and
                            // not to this fragment's onActivityResult.
                            actividad.startActivityForResult(proximoIntent, SETTINGS_RESULT);
                        }
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        // Declining undoes the logged-in flag that procesar saved, then shows the
                        // start screen without adding to the back stack.
                        SharedPreferences settings = ((AlertDialog) dialog).getContext().getSharedPreferences("datosLogin", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = settings.edit();
                        editor.putBoolean("estaLogeado", false);
                        editor.commit();
                        fragment = InicioFragment.newInstance(1);
                        fragmentManager.beginTransaction()
                                .replace(R.id.container, fragment)
                                .commit();
                        break;
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setCancelable(false);
        builder.setMessage(Html.fromHtml(terminos)).setPositiveButton(R.string.si, dialogClickListener)
                .setNegativeButton(R.string.no, dialogClickListener).show();
    }

    /**
     * A null list means the reply could not be parsed and leads to the service-unavailable screen.
     * Otherwise it saves the form, picks tipoMat for professionals or tipoDoc for patients, and
     * asks the host to add the graphics and exit actions before showing the protocol list.
     */
    @Override
    public void procesar(Vector<Object> listaProtocolos) {
        Fragment fragment = null;

        if (listaProtocolos == null) {
            String error = "Error al procesar el mensaje de lista de resultados (null)";
            Log.e(LOG_TAG, "Error al procesar el mensaje de lista de resultados (null)");

            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            fragment = ServicioNoDisponibleFragment.newInstance(error);
            fragmentManager.beginTransaction()
                    .replace(R.id.container, fragment)
                    .commit();
        } else {
            // Saved only when the reply is valid, so a failed login does not overwrite the stored
            // form values.
            almacenarValoresCombos();
            String tipoDocMat;
            if (tipoUsuario.equalsIgnoreCase("M") || tipoUsuario.equalsIgnoreCase("MO")) {
                tipoDocMat = tipoMat;
            } else {
                tipoDocMat = tipoDoc;
            }
            fragment = ListaProtocolosOnlineFragment.newInstance(listaProtocolos, tipoUsuario, tipoDocMat, usuario, clave);

            mListener.onFragmentInteraction(AccionType.AGREGAR_GRAFICOS);
            mListener.onFragmentInteraction(AccionType.AGREGAR_SALIDA);
            mListener.onFragmentInteraction(fragment);
            // Rebuilds the options menu so the actions just added by the host can appear.
            getActivity().invalidateOptionsMenu();
        }

        // An empty list still opens the list screen. The toast only tells the user that no
        // protocols were found.
        if (listaProtocolos != null && listaProtocolos.size() == 0) {
            Toast.makeText(getActivity(), R.string.ningun_protocolo_ingreso, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The error text is trimmed and compared ignoring case. A wrong password keeps the user on
     * this form with a toast, and any other error replaces the screen with the unavailable-service
     * page.
     */
    @Override
    public void anular(String error) {
        if (error.trim().equalsIgnoreCase("ERROR_CLAVE_INCORRECTA")) {
            Toast.makeText(getActivity(), getString(R.string.error)+ ": " + getString(R.string.ERROR_CLAVE_INCORRECTA), Toast.LENGTH_LONG).show();
        } else {
            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            Fragment fragment = ServicioNoDisponibleFragment.newInstance(error);
            fragmentManager.beginTransaction()
                    .replace(R.id.container, fragment)
                    .commit();
        }
    }

    /**
     * Only logs. Nothing is read from requestCode, resultCode or data.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(LOG_TAG, "Volvio del Mensaje de Error");
    }

    /**
     * Fails fast if the host activity cannot receive fragment interactions, because procesar
     * depends on it.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

}
