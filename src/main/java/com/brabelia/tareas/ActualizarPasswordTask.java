/*
 * Posts form parameters to the URL given to execute to change a password, showing a blocking
 * progress dialog while the request runs. The reply is read fully as text and classified by
 * substring: <actualizado> means success, and <error> makes HandlerErrores parse it into messages.
 * The outcome and the text in mensajeError pass from the worker thread to onPostExecute through
 * the task's fields. onPostExecute closes the dialog and then calls procesar(null) on success, or
 * toasts the message and calls anular on failure.
 */
package com.brabelia.tareas;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.util.Xml;
import android.widget.Toast;

import com.brabelia.R;
import com.brabelia.handler.HandlerErrores;
import com.brabelia.utils.ProcesarDatos;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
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

public class ActualizarPasswordTask extends AsyncTask<String, Float, Boolean> {
	private static String LOG_TAG = ActualizarPasswordTask.class.getSimpleName();
	protected Context mContext;
	private ProgressDialog dialog; 
	/**
	 * Body fields, URL-encoded as UTF-8; this must be non-null, since isEmpty is called on it
	 * before sending.
	 */
	private ArrayList<NameValuePair> mParametros;
	private ProcesarDatos actividadProcesadora;
	
	public ActualizarPasswordTask(ProcesarDatos actividad,Context caller, ArrayList<NameValuePair> parametros, String tipoUsuario) {
        this.actividadProcesadora = actividad;
        this.mContext = caller;
        this.mParametros = parametros;
        this.tipoUsuario = tipoUsuario;
    }
	/**
	 * Starts empty and is written only on failure paths. Each one sets it before returning false,
	 * so onPostExecute always has text to show on failure.
	 */
	private String mensajeError = "";
	private String tipoUsuario = "";

	
	protected void onPreExecute(){    
		// Shown on the UI thread before the request starts, with an empty title and indeterminate
		// progress. It is dismissed in onPostExecute whatever the result.
		dialog = ProgressDialog.show(mContext, "",mContext.getString(R.string.dialogo_actualizando_password), true);
	}
	
	@Override
	protected Boolean doInBackground(String... params) {
		try {
		  SAXParserFactory spf = SAXParserFactory.newInstance();
		  HttpClient client = new DefaultHttpClient();
		  XMLReader xr = spf.newSAXParser().getXMLReader();
		  
		  HttpPost request = new HttpPost(params[0]);
		  
		  // If there are no parameters, the request carries no entity at all.
		  if (!this.mParametros.isEmpty()) {
		    request.setEntity(new UrlEncodedFormEntity(this.mParametros, "UTF-8"));
		  }
		  
		  HttpResponse httpResponse = client.execute(request);
		  HttpEntity respEntity = httpResponse.getEntity();
		  
		  InputStream inputStream =  respEntity.getContent();
		  
		  String xmlResponse = inputStreamToString(inputStream);
		  
		  HandlerErrores myHandlerError = new HandlerErrores();
		  // <actualizado> is checked first, so it decides the result even when <error> is also
		  // present. A reply containing neither tag reaches the closing return true.
		  if (xmlResponse.contains("<actualizado>")){
			  return true;
		  } else if (xmlResponse.contains("<error>")){
			  xr.setContentHandler(myHandlerError);
			  Xml.parse(xmlResponse, myHandlerError);
			  
			  // The return inside the loop means only the first parsed message is kept, for
			  // example "\nmsg". With an empty message list, control falls through and the method
			  // reports success.
			  for (String msgError : myHandlerError.getStrings()){
				  Log.e(LOG_TAG, "Respuesta de Error actualizando Datos: "+msgError);
				  this.mensajeError+= "\n"+msgError;	
				  return false;
			  }
		  }
  		  return true;		  
		} catch (IOException ioex) {
			//No hay conexion
			this.mensajeError = mContext.getString(R.string.error_conectando_actualizar_password)
					+": " +ioex.getMessage();
			Log.e(LOG_TAG, this.mensajeError, ioex);			
		} catch (SAXException pex) {
			this.mensajeError = mContext.getString(R.string.error_parseando_actualizar_password)
					+": " +pex.getMessage();
			Log.e(LOG_TAG, this.mensajeError, pex);
        } catch (Exception e) {
        	e.printStackTrace();
        	this.mensajeError = mContext.getString(R.string.error_general_actualizar_password)
        			+": " +e.getMessage();
			Log.e(LOG_TAG, this.mensajeError, e);
        }
		return false;		
	}
	
	/**
	 * Joins the reply lines with "\n" after each, using the default charset, and closes the reader
	 * and so the stream; an empty stream yields "".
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
		// Fraction to percent for the dialog, for example 0.5f becomes 50.
		int p = Math.round(100*valores[0]);
		dialog.setProgress(p);
	}
	
	protected void onPostExecute(Boolean result) {
		// The dialog field is cleared after dismissal so that a second call does not dismiss it
		// again.
		if (dialog != null) {
			dialog.dismiss();
            dialog = null;
		}
		
		// Null is treated like false. The same message is shown as a toast and also passed to
		// anular, and success sends null to procesar because no data comes back.
		if (result==null || !result.booleanValue()){
			Toast.makeText(mContext, mensajeError , Toast.LENGTH_LONG).show();
			actividadProcesadora.anular(mensajeError);
		} else {
			actividadProcesadora.procesar(null);
		}			
	}
		
}
