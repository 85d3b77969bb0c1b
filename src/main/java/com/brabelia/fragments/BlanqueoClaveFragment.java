/*
 * A password-reset screen. The user picks a user type, then a document or registration type, a
 * province when relevant, and types a number. The button turns these into name/value parameters
 * and hands them to Conexion, passing this fragment as the ProcesarBlanqueo callback; procesar and
 * anular then handle the outcome. The spinner listeners share state through the fields
 * tipoUsuario, tipoDoc, tipoMat and provincia, and combo2's positions are decoded by whichever
 * tipoUsuario combo1 last set. On success a dialog is shown and IngresoFragment replaces this
 * screen; an unrecognised error replaces it with ServicioNoDisponibleFragment.
 */
package com.brabelia.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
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
import com.brabelia.constants.TipoUsuario;
import com.brabelia.utils.Conexion;
import com.brabelia.utils.ProcesarBlanqueo;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class BlanqueoClaveFragment extends BaseFragment implements ProcesarBlanqueo {

	private static final String LOG_TAG = BlanqueoClaveFragment.class.getSimpleName();
	private static final int SETTINGS_RESULT = 1;

	/**
	 * Set from the host activity in onAttach and cleared in onDetach.
	 */
	protected OnFragmentInteractionListener mListener;

	/**
	 * combo1 picks the user type by position: 0 patient, 1 doctor, 2 dentist, in the order of
	 * opcionTipoUsuario.
	 */
	private Spinner combo1;
	/**
	 * combo2 shows either adaptadorTipoDoc or adaptadorTipoMat depending on the user type, so the
	 * same position means different things; its listener decodes it using tipoUsuario.
	 */
	private Spinner combo2;
	private Spinner combo3;
	private EditText editNumero;
	private TextView textoCombo2;
	private TextView textoCombo3;
	private ArrayAdapter<String> adaptadorProvincias;
	private ArrayAdapter<String> adaptadorTipoDoc;
	private ArrayAdapter<String> adaptadorTipoMat;
	/**
	 * Shared selection state, all starting empty. The click handler sends whatever these hold, and
	 * an empty tipoUsuario matches neither branch, so no request is made.
	 */
	private String tipoUsuario = "";
	private String tipoDoc = "";
	private String tipoMat = "";
	/**
	 * Read from editNumero again on each click.
	 */
	private String usuario = "";
	private String provincia = "";

	public static BlanqueoClaveFragment newInstance() {
		final BlanqueoClaveFragment fragment = new BlanqueoClaveFragment();
		return fragment;
	}

	/**
	 * Builds the form, wires the three spinners and the reset button, and clears the number field
	 * before returning the view.
	 */
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

		final View view = inflater.inflate(R.layout.fragment_blanqueo, container, false);

		// The order of these arrays fixes what each spinner position means in the listeners below;
		// reordering an array means updating those position checks.
		final String[] opcionTipoUsuario = { getString(R.string.paciente), getString(R.string.medico), getString(R.string.odontologo) };
		final String[] opcionTipoDoc = { getString(R.string.dni), getString(R.string.libreta_civica), getString(R.string.libreta_enrolamiento), getString(R.string.pasaporte) };
		final String[] opcionTipoMat = { getString(R.string.nacional), getString(R.string.provincial) };
		// Accented names are written as Unicode escapes; the last entry is a catch-all.
		final String[] opcionProvincias = { "Buenos Aires", "Catamarca", "C\u00f3rdoba", "Corrientes", "Chaco", "Chubut", "Entre R\u00edos", "Formosa", "Jujuy", "La Pampa", "La Rioja", "Mendoza", "Misiones",
				"Neuqu\u00e9n", "R\u00edo Negro", "Salta", "San Juan", "San Luis", "Santa Cruz", "Santa Fe", "Santiago del Estero", "Tierra del Fuego", "Tucum\u00e1n", "Otra" };

		combo1 = (Spinner)view.findViewById(R.id.combo1);
		combo2 = (Spinner)view.findViewById(R.id.combo2);
		combo3 = (Spinner)view.findViewById(R.id.combo3);
		textoCombo2 = (TextView)view.findViewById(R.id.texto2);
		textoCombo3 = (TextView)view.findViewById(R.id.texto3);
		editNumero = (EditText)view.findViewById(R.id.editNumero);

		adaptadorTipoDoc = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, opcionTipoDoc);
		adaptadorTipoDoc.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		adaptadorTipoMat = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, opcionTipoMat);
		adaptadorTipoMat.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		// combo2 starts on registration types; combo1's listener and coordinarCombos may replace
		// this adapter.
		combo2.setAdapter(adaptadorTipoMat);

		final ArrayAdapter<String> adaptadorTipoUsuario = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, opcionTipoUsuario);
		adaptadorTipoUsuario.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		combo1.setAdapter(adaptadorTipoUsuario);

		adaptadorProvincias = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, opcionProvincias);
		adaptadorProvincias.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		combo3.setAdapter(adaptadorProvincias);
		// Same province codes as IngresoFragment, in the order of opcionProvincias.
		final String[] codigosProvincias = { "BUENOS_AIRES", "CATAMARCA", "CORDOBA", "CORRIENTES", "CHACO", "CHUBUT", "ENTRE_RIOS", "FORMOSA", "JUJUY", "LA_PAMPA", "LA_RIOJA", "MENDOZA", "MISIONES",
				"NEUQUEN", "RIO_NEGRO", "SALTA", "SAN_JUAN", "SAN_LUIS", "SANTA_CRUZ", "SANTA_FE", "SANTIAGO_DEL_ESTERO", "TIERRA_DEL_FUEGO", "TUCUMAN", "OTRA" };
		combo3.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
				// The position indexes codigosProvincias directly; for example, position 0 gives
				// BUENOS_AIRES and position 23 gives OTRA.
				provincia = codigosProvincias[position];
			}

			public void onNothingSelected(AdapterView<?> parent) {
				// With the selection cleared, the next doctor or dentist request sends an empty
				// provincia.
				provincia = "";
			}
		});

		// Reads preference file "datosLogin". An empty or unknown stored type leaves the
		// adapters as set above.
		final String tipoUsuarioLogeado = getActivity().getSharedPreferences("datosLogin", Context.MODE_PRIVATE).getString("tipoUsuarioLogeado", "");
		coordinarCombos(tipoUsuarioLogeado);

		// Evento para cuando se cambia de valor en el combo2 según la función del combo1...
		combo2.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
			// The same position is a document type for patients and a registration type for
			// doctors or dentists; for example, a patient at position 3 gets tipoDoc "P", while a
			// doctor at position 1 gets tipoMat "P".
			public void onItemSelected(final AdapterView<?> parent, View vista, final int position, final long id) {

				if (tipoUsuario.equalsIgnoreCase(TipoUsuario.PACIENTE)) {
					if (position == 0) {// DNI seleccionado...
						tipoDoc = "D";
					}
					else if (position == 1) {// LC seleccionado...
						tipoDoc = "C";
					}
					else if (position == 2) {// LE seleccionado...
						tipoDoc = "E";
					}
					else if (position == 3) {// PASAPORTE seleccionado...
						tipoDoc = "P";
					}
				}

				if (tipoUsuario.equalsIgnoreCase(TipoUsuario.MEDICO)) {
					if (position == 0) {// Nacional seleccionado...
						tipoMat = "N";
						// National registrations need no province, so the province row is hidden,
						// but provincia keeps its last value.
						combo3.setVisibility(View.GONE);
						textoCombo3.setVisibility(View.GONE);
					}
					else if (position == 1) {// Provincial seleccionado...
						tipoMat = "P";
						combo3.setVisibility(View.VISIBLE);
						textoCombo3.setVisibility(View.VISIBLE);
					}
				}

				if (tipoUsuario.equalsIgnoreCase(TipoUsuario.ODONTOLOGO)) {
					if (position == 0) {// Odontólogo Nacional seleccionado...
						// Dentist codes carry an O prefix: ON and OP instead of N and P.
						tipoMat = "ON";
						combo3.setVisibility(View.GONE);
						textoCombo3.setVisibility(View.GONE);
					}
					else if (position == 1) {// Odontólogo Provincial seleccionado...
						tipoMat = "OP";
						combo3.setVisibility(View.VISIBLE);
						textoCombo3.setVisibility(View.VISIBLE);
					}
				}
			}

			public void onNothingSelected(final AdapterView<?> parent) {
				// Clears tipoUsuario rather than tipoDoc or tipoMat, so clicks send nothing until
				// combo1 selects a type again.
				tipoUsuario = "";
			}
		});

		// Evento para cuando se cambia de valor en el combo1...
		combo1.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
			// tipoUsuario is set here and read by the combo2 listener and the click handler, so
			// this choice decides how combo2's codes are interpreted.
			public void onItemSelected(final AdapterView<?> parent, View vista, final int position, final long id) {

				if (position == 0) {// Paciente seleccionado...
					textoCombo2.setText(getString(R.string.tipo_documento_label));
					combo2.setAdapter(adaptadorTipoDoc);
					textoCombo3.setVisibility(View.GONE);
					combo3.setVisibility(View.GONE);
					// Patients identify by document, so the province row is hidden for them.
					tipoUsuario = TipoUsuario.PACIENTE;
				}
				else if (position == 1) {// Médico seleccionado...
					textoCombo2.setText(getString(R.string.tipo_matricula_label));
					combo2.setAdapter(adaptadorTipoMat);
					textoCombo3.setVisibility(View.VISIBLE);
					combo3.setVisibility(View.VISIBLE);
					combo3.setAdapter(adaptadorProvincias);
					tipoUsuario = TipoUsuario.MEDICO;
				}
				else if (position == 2) {// Odontólogo seleccionado...
					textoCombo2.setText(getString(R.string.tipo_matricula_label));
					combo2.setAdapter(adaptadorTipoMat);
					textoCombo3.setVisibility(View.VISIBLE);
					combo3.setVisibility(View.VISIBLE);
					combo3.setAdapter(adaptadorProvincias);
					tipoUsuario = TipoUsuario.ODONTOLOGO;
				}
			}

			public void onNothingSelected(final AdapterView<?> parent) {
				tipoUsuario = "";
			}
		});

		final Button botonBlanqueo = (Button)view.findViewById(R.id.boton_blanqueo);
		// Captured so the anonymous click listener can pass this fragment as the ProcesarBlanqueo
		// callback.
		final BlanqueoClaveFragment fragment = this;

		botonBlanqueo.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Read untrimmed: validation trims only to test for emptiness, so spaces around
				// the number are sent as typed.
				usuario = editNumero.getText().toString();

				final ArrayList<NameValuePair> parametros = new ArrayList<>();
				// Added before the branch, so it is part of every request. When tipoUsuario is
				// empty neither branch matches and the list is discarded.
				parametros.add(new BasicNameValuePair("tipoUsuario", tipoUsuario));

				// Datos de paciente...
				if (tipoUsuario.equalsIgnoreCase(TipoUsuario.PACIENTE)) {
					if (datosEntradaPacienteValidos()) {
						parametros.add(new BasicNameValuePair("numDoc", usuario));
						parametros.add(new BasicNameValuePair("tipoDoc", tipoDoc));
						// A new Conexion is created on each click from the button's context.
						final Conexion conexion = new Conexion(v.getContext());
						conexion.resetPasswordPaciente(fragment, parametros);
					}
				}
				// Datos de médico/odontólogo...
				else if (tipoUsuario.equalsIgnoreCase(TipoUsuario.MEDICO) || tipoUsuario.equalsIgnoreCase(TipoUsuario.ODONTOLOGO)) {
					// Consulto si ingresó número de matrícula...
					if (datosEntradaMedicoValidos()) {
						parametros.add(new BasicNameValuePair("numMat", usuario));
						parametros.add(new BasicNameValuePair("tipoMat", tipoMat));
						// Sent even for national registrations, with whatever combo3 last
						// selected.
						parametros.add(new BasicNameValuePair("provincia", provincia));
						final Conexion conexion = new Conexion(v.getContext());
						conexion.resetPasswordMedico(fragment, parametros);
					}
				}
			}

			// Only checks that a number was entered. Otherwise it shows a toast and returns false;
			// for example, "  " trims to empty and is rejected.
			private boolean datosEntradaPacienteValidos() {

				boolean valido = true;

				if (editNumero.getText() == null || editNumero.getText().toString().trim().equals("")) {// Si NO ingresó número...
					Toast.makeText(getActivity(), getString(R.string.debe_ingresar_documento), Toast.LENGTH_LONG).show();
					valido = false;
				}

				return valido;
			}

			// The same check as for patients; only the toast message differs.
			private boolean datosEntradaMedicoValidos() {

				boolean valido = true;

				if (editNumero.getText() == null || editNumero.getText().toString().trim().equals("")) {// Si NO ingresó número...
					Toast.makeText(getActivity(), getString(R.string.debe_ingresar_matricula), Toast.LENGTH_LONG).show();
					valido = false;
				}

				return valido;
			}

		});

		// The number field starts empty each time the view is created.
		editNumero.setText("");

		return view;
	}

	/**
	 * Chooses combo2's list from the stored login type. The comparison ignores case, so "p" also
	 * selects document types, but "MO" matches only the dentist code and never "M".
	 */
	private void coordinarCombos(final String tipoUser) {

		if (tipoUser.equalsIgnoreCase(TipoUsuario.PACIENTE)) {
			combo2.setAdapter(adaptadorTipoDoc);
		}
		else if (tipoUser.equalsIgnoreCase(TipoUsuario.MEDICO) || tipoUser.equalsIgnoreCase(TipoUsuario.ODONTOLOGO)) {
			combo2.setAdapter(adaptadorTipoMat);
			combo3.setAdapter(adaptadorProvincias);
		}

	}

	/**
	 * Picks the success message from which contacts are non-null: both give the email+SMS text,
	 * only one gives its own text, and neither leaves the generic message. For example, an email
	 * with a null telefono formats blanqueo_clave_exitoso_email with that email.
	 */
	public void procesar(final String tipoUsuario, final String email, final String telefono) {
		Log.i(LOG_TAG, "Resetee clave");
		String mensajeAlert = getActivity().getString(R.string.blanqueo_clave_exitoso);
		if (email != null && telefono != null) {
			mensajeAlert = String.format(getActivity().getString(R.string.blanqueo_clave_exitoso_email_sms), email, telefono);
		}
		else if (email != null && telefono == null) {
			mensajeAlert = String.format(getActivity().getString(R.string.blanqueo_clave_exitoso_email), email);
		}
		else if (email == null && telefono != null) {
			mensajeAlert = String.format(getActivity().getString(R.string.blanqueo_clave_exitoso_sms), telefono);
		}

		// Uses getActivity() throughout, so it requires the fragment to still be attached when the
		// callback arrives.
		final AlertDialog msgDialog = createAlertDialog(getActivity().getString(R.string.atencion), mensajeAlert, "Ok");
		msgDialog.show();

		// The dialog is shown first, then IngresoFragment replaces the container.
		final IngresoFragment ingreso = IngresoFragment.newInstance(1);

		getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.container, ingreso).commit();
	}

	/**
	 * Creates the dialog from the builder before configuring it, so title, message and the single
	 * button are set on the dialog itself; the button only dismisses it.
	 */
	private AlertDialog createAlertDialog(final String title, final String msg, final String buttonText) {

		final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
		final AlertDialog msgDialog = dialogBuilder.create();

		msgDialog.setTitle(title);
		msgDialog.setMessage(msg);
		msgDialog.setButton(buttonText, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				msgDialog.dismiss();
			}
		});

		return msgDialog;
	}

	/**
	 * Maps error codes to the UI. ERROR_NO_USER_FOUND and ERROR_SIN_DATOS show toasts and keep the
	 * form, with the latter worded by user type; any other code replaces the screen with
	 * ServicioNoDisponibleFragment carrying that code. Codes are trimmed and matched ignoring
	 * case, and a null error throws NullPointerException.
	 */
	public void anular(final String tipoUsuario, final String error) {

		if (error.trim().equalsIgnoreCase("ERROR_NO_USER_FOUND")) {
			Toast.makeText(getActivity(), getString(R.string.error) + ": " + getString(R.string.ERROR_RESETEANDO_CLAVE), Toast.LENGTH_LONG).show();
		}
		else if (error.trim().equalsIgnoreCase("ERROR_SIN_DATOS")) {
			if (tipoUsuario.equalsIgnoreCase(TipoUsuario.PACIENTE)) {
				Toast.makeText(getActivity(), getString(R.string.error) + ": " + getString(R.string.ERROR_RESETEANDO_SIN_DATOS_PACIENTE), Toast.LENGTH_LONG).show();
			}
			else {
				Toast.makeText(getActivity(), getString(R.string.error) + ": " + getString(R.string.ERROR_RESETEANDO_SIN_DATOS_MEDICO), Toast.LENGTH_LONG).show();
			}
		}
		else {
			final FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
			final ServicioNoDisponibleFragment servicioNoDisponibleFragment = ServicioNoDisponibleFragment.newInstance(error);
			fragmentManager.beginTransaction().replace(R.id.container, servicioNoDisponibleFragment).commit();
		}
	}

	/**
	 * Only logs; neither the request code nor the result is examined.
	 */
	public void onActivityResult(final int requestCode, final int resultCode, Intent data) {
		Log.i(LOG_TAG, "Volvio del Mensaje de Error");
	}

	@Override
	public void onAttach(final Activity activity) {
		super.onAttach(activity);
		// Fails fast with a ClassCastException naming the activity if the host does not implement
		// OnFragmentInteractionListener.
		try {
			mListener = (OnFragmentInteractionListener)activity;
		}
		catch (final ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnFragmentInteractionListener");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mListener = null;
	}

}
