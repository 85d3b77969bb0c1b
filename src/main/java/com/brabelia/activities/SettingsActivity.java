/*
 * Loads the logged-in user's profile from the server and shows it as an editable preference
 * screen. onCreate reads the stored login from the private "datosLogin" preferences, builds
 * patient or doctor request parameters and hands them to Conexion, passing this activity as the
 * ProcesarDatos receiver. procesar inflates the preference XML for the user type and fills each
 * preference from the returned DtoDatos. It also mirrors those values into the default shared
 * preferences and, when the stored "cambioClave" flag is not set, opens the change-password
 * dialog. anular reports a failed request with a toast.
 */
package com.brabelia.activities;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.brabelia.R;
import com.brabelia.dto.DtoDatos;
import com.brabelia.preferences.ChangePasswordPreferences;
import com.brabelia.utils.Conexion;
import com.brabelia.utils.ProcesarDatos;

import java.util.ArrayList;
import java.util.Vector;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class SettingsActivity extends PreferenceActivity implements ProcesarDatos {
	private static String LOG_TAG=SettingsActivity.class.getSimpleName();
	boolean cambioClave=false;
	
	@Override	 
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		//Voy a buscar los datos
		Conexion conexion=new Conexion(this);
		ArrayList<NameValuePair> parametros=new ArrayList<NameValuePair>();
		SharedPreferences settingsGuardada = getApplication().getSharedPreferences("datosLogin", Application.MODE_PRIVATE);
		String tipoUsuario=settingsGuardada.getString("tipoUsuarioLogeado", "");
		String tipoDocMat=settingsGuardada.getString("tipoDocMatLogeado", "");
		String usuario=settingsGuardada.getString("usuarioLogeado", "");
		String clave=settingsGuardada.getString("claveLogeado", "");
		String provincia=settingsGuardada.getString("provinciaLogeado", "");
		
		parametros.add(new BasicNameValuePair("password", clave));
		parametros.add(new BasicNameValuePair("tipoUsuario", tipoUsuario));
		// Only "P" selects the patient fields. Every other value, including the empty default when
		// no login is stored, is sent as a doctor with registration type, number and province.
		if (tipoUsuario.equalsIgnoreCase("P")) {
			parametros.add(new BasicNameValuePair("tipoDoc", tipoDocMat));
			parametros.add(new BasicNameValuePair("usuario", usuario));
			Log.i(LOG_TAG, "Obteniendo datos de paciente: "+tipoDocMat+usuario);	
		}
		else { //Medico
			parametros.add(new BasicNameValuePair("tipoMat", tipoDocMat));
			parametros.add(new BasicNameValuePair("numMat", usuario));
			parametros.add(new BasicNameValuePair("provincia", provincia));
			Log.i(LOG_TAG, "Obteniendo datos de medico: "+tipoDocMat+usuario);	
		}
		conexion.obtenerDatos(this, parametros, tipoUsuario);
	}	
	
	public void procesar(Vector<Object> datos, Boolean aceptoTerminos,Boolean cambioClave,String terminos) {
		procesar(datos);
		
	}

	/**
	 * Expects the first element of datosLeidos to be a DtoDatos. Each preference key looked up
	 * below must exist in the inflated XML, because the casts and calls assume a non-null result,
	 * so opciones must also hold prefUserPhone and prefSmsEnabled.
	 */
	public void procesar(Vector<Object> datosLeidos) {
		DtoDatos dato=(DtoDatos) datosLeidos.get(0);
		// Dropping the current screen makes addPreferencesFromResource inflate into a new root, so
		// calling procesar again does not add a second copy of the preferences.
		setPreferenceScreen(null);
    	if (dato.getTipoUsuario().equalsIgnoreCase("P")) {
    		this.addPreferencesFromResource(R.xml.opciones);
    	}
    	else { // TODO Notas: aca deberia diferenciar si es Medico o MedicoOficial
    		this.addPreferencesFromResource(R.xml.settings_medicos);
		}
		SharedPreferences settings = getApplication().getSharedPreferences("datosLogin",Application.MODE_PRIVATE);
		
		 // Preference widgets read and write their values by key in the default shared
		 // preferences, so the editor stores the same values the widgets show, and all of them are
		 // written together further down.
		 SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		 SharedPreferences.Editor editor = sharedPrefs.edit();
			  
		 EditTextPreference myPrefUserEmail = (EditTextPreference) super.findPreference("prefUserEmail");
		 myPrefUserEmail.setSummary(dato.getEmail());
		 myPrefUserEmail.setText(dato.getEmail());         
		 editor.putString("prefUserEmail", dato.getEmail());
		 Log.i(LOG_TAG, "Actualizamos Email a: "+dato.getEmail());
		 
		 CheckBoxPreference myPrefUserEmailEnabled= (CheckBoxPreference) super.findPreference("prefEmailEnabled");
		 // Only a case-insensitive "SI" turns the option on; any other text, such as "NO" or an
		 // empty string, stores false.
		 if (dato.getHabilitaEnvioMail().equalsIgnoreCase("SI")){
			 editor.putBoolean("prefEmailEnabled", true);
			 myPrefUserEmailEnabled.setChecked(true);
		 }
		 else {
			 editor.putBoolean("prefEmailEnabled",false);
			 myPrefUserEmailEnabled.setChecked(false);
		 }
		 
		 CheckBoxPreference myPrefEmailNewsEnabled= (CheckBoxPreference) super.findPreference("prefEmailNewsEnabled");
		 if (dato.getRecibeNovedades().equalsIgnoreCase("SI")){
			 editor.putBoolean("prefEmailNewsEnabled", true);
			 myPrefEmailNewsEnabled.setChecked(true);
		 }
		 else {
			 editor.putBoolean("prefEmailNewsEnabled",false);
			 myPrefEmailNewsEnabled.setChecked(false);
		 }
		 
		 Preference myPrefText = super.findPreference("prefUserName");
		 myPrefText.setTitle(dato.getNombre());
		 if (dato.getTipoUsuario().equalsIgnoreCase("P")){ // Paciente
			 myPrefText.setSummary(getString(R.string.paciente));
		 
			 EditTextPreference myPrefUserPhone = (EditTextPreference) super.findPreference("prefUserPhone");
			 myPrefUserPhone.setSummary(dato.getCelular());
			 myPrefUserPhone.setText(dato.getCelular());         
			 editor.putString("prefUserEmail", dato.getEmail());
			 Log.i(LOG_TAG, "Actualizamos Email a: "+dato.getEmail());
		 
			 editor.putString("prefUserPhone", dato.getCelular());
			 Log.i(LOG_TAG, "Actualizamos Telefono a: "+dato.getCelular());
		 
			 CheckBoxPreference myPrefSmsEnabled= (CheckBoxPreference) super.findPreference("prefSmsEnabled");
			 if (dato.getHabilitaEnvioSms().equalsIgnoreCase("SI")){
				 editor.putBoolean("prefSmsEnabled", true);
				 myPrefSmsEnabled.setChecked(true);
			 }
			 else {
				 editor.putBoolean("prefSmsEnabled",false);
				 myPrefSmsEnabled.setChecked(false);
			 }
		 }
		 else if (dato.getTipoUsuario().equalsIgnoreCase("M") || dato.getTipoUsuario().equalsIgnoreCase("MO")){
			 // For "M" or "MO" only the role label changes; a type matching neither branch leaves
			 // the title without a role summary.
			 myPrefText.setSummary(getString(R.string.medico));
		 }
				 
		 // commit writes synchronously, so the values are stored before the password check that
		 // follows may open a dialog.
		 editor.commit();
		 // A missing "cambioClave" entry counts as false, so a user with no record of a changed
		 // password is prompted every time the data arrives.
		 boolean cambioClave=settings.getBoolean("cambioClave", false);
		 if (!cambioClave){
			 Toast.makeText(this, R.string.debe_cambiar_clave,Toast.LENGTH_LONG).show();
			 ChangePasswordPreferences screen=(ChangePasswordPreferences) findPreference("prefPasswordUser");
			 screen.mostrarDialogo();
		 }
	}

	/**
	 * Logs the failure and shows a long toast. The known code ERROR_NO_USER_FOUND is replaced by
	 * its localized message, while any other error text is shown as received.
	 */
	public void anular(String error) {
		Log.e(LOG_TAG, "Error al Guardar Settings: "+error);
		
		if (error.equalsIgnoreCase("ERROR_NO_USER_FOUND")){
			Toast.makeText(getApplicationContext(), getString(R.string.error)+": "+getString(R.string.ERROR_NO_USER_FOUND),
					Toast.LENGTH_LONG).show();
		}				
		else
			Toast.makeText(getApplicationContext(), getString(R.string.error)+": "+error,
				Toast.LENGTH_LONG).show();
	}
}
