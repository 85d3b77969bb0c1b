/*
 * Runs a preference dialog in which the logged-in user changes their password. onCreateDialogView
 * inflates the form, and onClick checks the positive click against the login data kept in the
 * "datosLogin" shared preferences. On any failed check it shows a toast and reopens the dialog.
 * Otherwise it builds POST parameters and hands them to Conexion with this object as the
 * ProcesarDatos callback. The server reply then arrives in procesar, which saves the new password,
 * or in anular, which only shows an error.
 */
package com.brabelia.preferences;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.brabelia.R;
import com.brabelia.utils.Conexion;
import com.brabelia.utils.ProcesarDatos;

import java.util.ArrayList;
import java.util.Vector;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class ChangePasswordPreferences extends DialogPreference implements ProcesarDatos {
	
	private static final String LOG_TAG = "ChangePasswordPref";
	/**
	 * Inflated form view, kept so onClick can read its three EditText fields; it stays null until
	 * onCreateDialogView runs, and onClick does nothing while it is null.
	 */
	View changePassword = null;
	/**
	 * New password from the last accepted positive click; procesar saves this value later, so it
	 * has to stay untouched until the server callback arrives.
	 */
	private String password = "";
	
	public ChangePasswordPreferences(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
 
    public ChangePasswordPreferences(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
    @Override
    protected View onCreateDialogView() {
    	LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated with no parent because DialogPreference attaches the returned view to the
		// dialog itself.
		changePassword= inflater.inflate(R.layout.set_password, null);
        return changePassword;
    }
    
    @Override
	public void onClick(DialogInterface dialog, int which) {
		super.onClick(dialog, which);

		if (changePassword != null) {
            // Only the positive button submits; any other button just closes the dialog through
            // super.onClick.
            if (which == DialogInterface.BUTTON_POSITIVE) {
            	EditText txtPasswordAnterior = ((EditText) changePassword.findViewById(R.id.old_password));
                String claveAnterior = txtPasswordAnterior.getText().toString();
                EditText txtPassword = ((EditText) changePassword.findViewById(R.id.password));
                password = txtPassword.getText().toString();
                EditText txtPasswordConfirm = ((EditText) changePassword.findViewById(R.id.password_confirm));
                String repassword = txtPasswordConfirm.getText().toString();
                
                // The returned preferences are not used; every stored value below is read from
                // "datosLogin".
                PreferenceManager.getDefaultSharedPreferences(getContext());
           		SharedPreferences settingsGuardada = getContext().getSharedPreferences("datosLogin", Context.MODE_PRIVATE);
           		String claveGuardada = settingsGuardada.getString("claveLogeado", "");
				         
                // Checks run in this order: new password empty, typed old password differing from
                // the stored one, new equal to old, and confirmation not matching; the first two
                // comparisons with the old password ignore case, so a stored "abc" accepts "ABC".
                // Each failure reopens the dialog so the user can retry.
                if (password.equals("")) {
                	Toast.makeText(getContext(), R.string.preferences_password_length_error, Toast.LENGTH_LONG).show();
                	showDialog(new Bundle());
				}  else if (!claveGuardada.equalsIgnoreCase(claveAnterior)){
					Toast.makeText(getContext(), R.string.preferences_password_wrong_error, Toast.LENGTH_LONG).show();
                	showDialog(new Bundle());
				}  else if (password.equalsIgnoreCase(claveAnterior)){
					Toast.makeText(getContext(), R.string.preferences_password_same_password_error, Toast.LENGTH_LONG).show();
					showDialog(new Bundle());
				}else if(password.equals(repassword)) {
					final String tipoUsuario = settingsGuardada.getString("tipoUsuarioLogeado", "");
					final String usuario = settingsGuardada.getString("usuarioLogeado", "");
					Conexion conexion = new Conexion(getContext()); //ACTUALIZAR XA EL PASSWORD
					// The request sends the stored current password, not the one just typed; the
					// two can differ only in letter case.
					ArrayList<NameValuePair> post = new ArrayList<NameValuePair>();
					NameValuePair nvp = new BasicNameValuePair("usuario", usuario);
					post.add(nvp);
					nvp = new BasicNameValuePair("password", claveGuardada);
					post.add(nvp);
					nvp = new BasicNameValuePair("passwordNueva", password);
					post.add(nvp);
					nvp = new BasicNameValuePair("tipoUsuario", tipoUsuario);
					post.add(nvp);
					// "P" in any case takes the patient route, which adds tipoDoc; every other
					// type takes the doctor route, which adds tipoMat, numMat (the same value as
					// usuario) and provincia. Both routes read the same "tipoDocMatLogeado" key.
					if(tipoUsuario.equalsIgnoreCase("P")){
						//actualizar
						final String tipoDoc = settingsGuardada.getString("tipoDocMatLogeado", "");
						nvp = new BasicNameValuePair("tipoDoc", tipoDoc);
						post.add(nvp);
						// Passing this registers the callback, so the outcome is handled by
						// procesar or anular rather than here.
						conexion.actualizarPasswordPaciente(this, post);
						Log.i(LOG_TAG, "Actualizando password de paciente: " + tipoDoc + usuario);
					}else{
						//actualizar
						final String provincia = settingsGuardada.getString("provinciaLogeado", "");
						final String tipoMat = settingsGuardada.getString("tipoDocMatLogeado", "");
						nvp = new BasicNameValuePair("tipoMat", tipoMat);
						post.add(nvp);
						nvp = new BasicNameValuePair("numMat", usuario);
						post.add(nvp);							
						nvp = new BasicNameValuePair("provincia", provincia);
						post.add(nvp);
						conexion.actualizarPasswordMedico(this, tipoUsuario, post);
						Log.i(LOG_TAG, "Actualizando password de medico: " + tipoMat + usuario);
					}
											
				} 
                else {
                	Toast.makeText(getContext(), R.string.preferences_passwords_do_not_match, Toast.LENGTH_LONG).show();
                	showDialog(new Bundle());
                }
            }
        }
    }
    
    @Override    
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
    	super.onPrepareDialogBuilder(builder);

		// With null text the dialog shows no negative button, so the positive button is the only
		// one offered.
		builder.setNegativeButton(null, null);
    }


	/**
	 * The extra flags and terms text are ignored; this overload just delegates to the one-argument
	 * procesar.
	 */
	@Override
	public void procesar(Vector<Object> datos, Boolean aceptoTerminos,
			Boolean cambioClave, String terminos) {
		procesar(datos);
		
	}


	@Override
	public void procesar(Vector<Object> datosLeidos){
		// The server data is ignored. Writing both "clave" and "claveLogeado" makes the next
		// change validate against the new password, and commit writes synchronously before the
		// toast is shown.
		SharedPreferences settings = this.getContext().getSharedPreferences("datosLogin", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
    	editor.putString("clave", password);
        editor.putString("claveLogeado", password);
        editor.putBoolean("cambioClave", true);
        editor.commit(); // Commit the edits!
		Toast.makeText(this.getContext(), R.string.clave_actualizada, Toast.LENGTH_LONG).show();
	}


	@Override
	public void anular(String error) {
		// The error text is ignored and nothing is saved, so the stored password stays as it was.
		Toast.makeText(getContext(), R.string.error, Toast.LENGTH_LONG).show();
	
	}


	
	/**
	 * Opens the dialog with no saved state, unlike the retry paths in onClick, which pass an empty
	 * Bundle.
	 */
	public void mostrarDialogo(){
		showDialog(null);
	}
}
