/*
 * Posts parameters to the URL given to execute to reset a password, showing a progress dialog
 * while the request runs. A successful reply is parsed with HandlerBlanqueo, and the masked email
 * and phone from its first entry are kept in fields. Any other reply is parsed with HandlerErrores
 * to build mensajeError. onPostExecute dismisses the dialog and calls the ProcesarBlanqueo
 * callback, passing tipoUsuario back on both paths, together with the email and phone on success
 * or the message on failure; no toast is shown here.
 */
package com.brabelia.tareas;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.util.Xml;

import com.brabelia.R;
import com.brabelia.dto.DtoBlanqueo;
import com.brabelia.handler.HandlerBlanqueo;
import com.brabelia.handler.HandlerErrores;
import com.brabelia.utils.ProcesarBlanqueo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.util.ArrayList;

import javax.xml.parsers.SAXParserFactory;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class BlanqueoClaveTask extends AsyncTask<String, Float, Boolean> {
	private static String LOG_TAG = BlanqueoClaveTask.class.getSimpleName();
	protected Context mContext;
	private ProgressDialog dialog; 
	private ArrayList<NameValuePair> mParametros;
	/**
	 * Receives the result on the UI thread: procesar on success, anular on failure.
	 */
	private ProcesarBlanqueo actividadProcesadora;
	
	public BlanqueoClaveTask(ProcesarBlanqueo actividad,Context caller, ArrayList<NameValuePair> parametros, String tipoUsuario) {
        this.actividadProcesadora = actividad;
        this.mContext = caller;
        this.mParametros = parametros;
        this.tipoUsuario = tipoUsuario;
    }
	private String mensajeError = "";
	private String tipoUsuario = "";
	/**
	 * This field and the next are filled only on success from the first DtoBlanqueo; otherwise
	 * both stay empty.
	 */
	private String emailObfuscado = "";
	private String telefonoObfuscado = "";
	
	protected void onPreExecute(){    
		// Shows an indeterminate dialog with an empty title before the worker starts;
		// onPostExecute dismisses it.
		dialog = ProgressDialog.show(mContext, "",mContext.getString(R.string.dialogo_blanqueando_password), true);
	}
	
	@Override
	protected Boolean doInBackground(String... params) {
		try {
		  SAXParserFactory spf = SAXParserFactory.newInstance();
		  HttpClient client = new DefaultHttpClient();
		  XMLReader xr = spf.newSAXParser().getXMLReader();
		  
		  HttpPost request = new HttpPost(params[0]);
		  
		  // An empty parameter list sends the POST with no body.
		  if (!this.mParametros.isEmpty()) {
		    request.setEntity(new UrlEncodedFormEntity(this.mParametros, "UTF-8"));
		  }
		  
		  HttpResponse httpResponse = client.execute(request);
		  HttpEntity respEntity = httpResponse.getEntity();
		  
		  InputStream inputStream =  respEntity.getContent();
		  
		  String xmlResponse = inputStreamToString(inputStream);
		  
		  HandlerErrores myHandlerError = new HandlerErrores();
		  HandlerBlanqueo myHandlerBlanqueo = new HandlerBlanqueo();
		  
		  // Success needs both HTTP 200 and no <error> substring. Any other status goes to the
		  // error branch, so a non-200 body that is not well-formed XML makes Xml.parse throw and
		  // ends in the SAXException catch.
		  if (httpResponse.getStatusLine().getStatusCode()==HttpURLConnection.HTTP_OK && !xmlResponse.contains("<error>") ){
			  //La clave fue cambiada
			  if (xmlResponse.contains("<success>")){
				  xr.setContentHandler(myHandlerBlanqueo);
				  // Xml.parse is what runs the handler over the reply text.
				  Xml.parse(xmlResponse, myHandlerBlanqueo);
				  //Tomar del Handler el primer elemento de la lista. 
				  DtoBlanqueo dtoBlanqueo = myHandlerBlanqueo.getBlanqueos().get(0);
				  this.emailObfuscado = dtoBlanqueo.getEmail();
				  this.telefonoObfuscado = dtoBlanqueo.getTelefono();
				  return true;
			  }
		  } else {
			  xr.setContentHandler(myHandlerError);
			  Xml.parse(xmlResponse, myHandlerError);
			  
			  for (String msgError : myHandlerError.getStrings()){
				  Log.e(LOG_TAG, "Respuesta de Error reseteando clave: "+msgError);
				  // With several messages each is appended after a newline, so A and B give
				  // "\nA\nB". A single message A replaces the field with "A". No messages leaves
				  // it empty, and the method still returns false.
				  if ((myHandlerError.getStrings().size()>1))
					  this.mensajeError+= "\n"+msgError;
				  else
					  this.mensajeError = msgError;	
			  }
			  return false;
		  }
  		  // This is reached for a 200 reply lacking "<success>", with mensajeError empty.
  		  return false;		  
		} catch (IOException ioex) {
			//No hay conexion
			this.mensajeError = mContext.getString(R.string.error_conectando_resetear_password)
					+": " +ioex.getMessage();
			// Connection and I/O failures get a localized prefix plus the exception text.
			Log.e(LOG_TAG, this.mensajeError, ioex);			
		} catch (SAXException pex) {
			this.mensajeError = mContext.getString(R.string.error_parseando_resetear_password)
					+": " +pex.getMessage();
			Log.e(LOG_TAG, this.mensajeError, pex);
        } catch (Exception e) {
        	// Any other exception, including runtime ones from parsing or from get(0), ends as
        	// false with a general message.
        	e.printStackTrace();
        	this.mensajeError = mContext.getString(R.string.error_general_resetear_password)
        			+": " +e.getMessage();
			Log.e(LOG_TAG, this.mensajeError, e);
        }
		return false;		
	}
	
	/**
	 * Reads all lines with the default charset, adding "\n" after each, and closes the reader;
	 * this works the same for success and error replies.
	 */
	public String inputStreamToString(InputStream is) throws IOException {
	    String line = "";
	    StringBuilder total = new StringBuilder();	    
	    // Wrap a BufferedReader around the InputStream
	    BufferedReader rd = new BufferedReader(new InputStreamReader(is));
	    // Read response until the end
	    while ((line = rd.readLine()) != null) { 
	        total.append(line+"\n"); 
	    }	    
	    rd.close();	    
	    // Return full string
	    return total.toString();
	}
	
	protected void onProgressUpdate(Float...valores){
		// Converts a 0–1 fraction to a percent, for example 0.25f gives 25.
		int p = Math.round(100*valores[0]);
		dialog.setProgress(p);
	}
	
	protected void onPostExecute(Boolean result) {
		if (dialog != null) {
			dialog.dismiss();
            dialog = null;
		}
		
		// A null result counts as failure. tipoUsuario, unchanged since construction, goes back to
		// the callback on both paths.
		if (result==null || !result.booleanValue()){
			actividadProcesadora.anular(this.tipoUsuario, mensajeError);
		} else {
			actividadProcesadora.procesar(this.tipoUsuario, this.emailObfuscado, this.telefonoObfuscado);
		}			
	}
		
}
