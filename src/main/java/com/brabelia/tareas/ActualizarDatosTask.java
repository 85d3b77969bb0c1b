/*
 * Sends form parameters by HTTP POST to the URL given to execute, reads the whole reply as text
 * and reports the outcome to a ProcesarDatos callback on the UI thread. doInBackground decides
 * success through plain substring tests on the reply and, on failure, leaves the reason in
 * mensajeError. onPostExecute reads that field and either toasts it and calls anular, or calls
 * procesar(null). onPreExecute is empty, so no progress dialog is created and dialog stays null
 * throughout.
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

public class ActualizarDatosTask extends AsyncTask<String, Float, Boolean> {
	private static String LOG_TAG = ActualizarDatosTask.class.getSimpleName();
	protected Context mContext;
	private ProgressDialog dialog; 
	/**
	 * Form fields sent as a UTF-8 URL-encoded body; this must not be null, because doInBackground
	 * calls isEmpty on it.
	 */
	private ArrayList<NameValuePair> mParametros;
	private ProcesarDatos actividadProcesadora;
	
	public ActualizarDatosTask(ProcesarDatos actividad,Context caller, ArrayList<NameValuePair> parametros, String tipoUsuario) {
        this.actividadProcesadora = actividad;
        this.mContext = caller;
        this.mParametros = parametros;
        this.tipoUsuario = tipoUsuario;
    }
	/**
	 * Set on the worker thread and read in onPostExecute. It gets a leading newline plus one
	 * server message, or a localized prefix plus the exception text.
	 */
	private String mensajeError = "";
	private String tipoUsuario = "";
	
	protected void onPreExecute(){    
	}
	
	@Override
	protected Boolean doInBackground(String... params) {
		try {
		  SAXParserFactory spf = SAXParserFactory.newInstance();
		  HttpClient client = new DefaultHttpClient();
		  XMLReader xr = spf.newSAXParser().getXMLReader();
		  
		  HttpPost request = new HttpPost(params[0]);
		  
		  // With an empty list the POST is sent with no body.
		  if (!this.mParametros.isEmpty()) {
		    request.setEntity(new UrlEncodedFormEntity(this.mParametros, "UTF-8"));
		  }
		  
		  HttpResponse httpResponse = client.execute(request);
		  HttpEntity respEntity = httpResponse.getEntity();
		  
		  InputStream inputStream =  respEntity.getContent();
		  
		  String xmlResponse = inputStreamToString(inputStream);
		  
		  HandlerErrores myHandlerError = new HandlerErrores();
		  // These are substring checks on raw text, so <actualizado> wins even if <error> also
		  // appears. A reply with neither tag falls through to the final true.
		  if (xmlResponse.contains("<actualizado>")){
			  return true;
		  } else if (xmlResponse.contains("<error>")){
			  xr.setContentHandler(myHandlerError);
			  Xml.parse(xmlResponse, myHandlerError);
			  
			  // The method returns false right after the first message is appended, so
			  // mensajeError ends up as "\n" followed by that one message. If the handler yields
			  // no messages, the loop body never runs and the method returns true.
			  for (String msgError : myHandlerError.getStrings()){
				  Log.e(LOG_TAG, "Respuesta de Error actualizando Datos: "+msgError);
				  this.mensajeError+= "\n"+msgError;	
				  return false;
			  }
		  }
  		  return true;		  
		} catch (IOException ioex) {
			//No hay conexion
			this.mensajeError = mContext.getString(R.string.error_conectando_actualizar)
					+": " +ioex.getMessage();
			Log.e(LOG_TAG, this.mensajeError, ioex);			
		} catch (SAXException pex) {
			this.mensajeError = mContext.getString(R.string.error_parseando_actualizar)
					+": " +pex.getMessage();
			Log.e(LOG_TAG, this.mensajeError, pex);
        } catch (Exception e) {
        	// Any other failure, runtime exceptions included, is caught here, so the callback
        	// still receives false with a general localized message.
        	e.printStackTrace();
        	this.mensajeError = mContext.getString(R.string.error_general_actualizar)
        			+": " +e.getMessage();
			Log.e(LOG_TAG, this.mensajeError, e);
        }
		return false;		
	}
	
	/**
	 * Reads line by line with the platform default charset and appends "\n" after each line. A
	 * non-empty reply therefore always ends in "\n", and an empty stream gives "". Closing the
	 * reader also closes the stream.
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
		// Converts a fraction to a percentage, for example 0.375f gives Math.round(37.5f) = 38.
		int p = Math.round(100*valores[0]);
		dialog.setProgress(p);
	}
	
	protected void onPostExecute(Boolean result) {
		// The null check matters in this class, because onPreExecute never shows a dialog.
		if (dialog != null) {
			dialog.dismiss();
            dialog = null;
		}
		
		// A null result counts as failure, and the same text is both toasted and passed to anular.
		// On success, procesar gets null because this request returns no data to the caller.
		if (result==null || !result.booleanValue()){
			Toast.makeText(mContext, mensajeError , Toast.LENGTH_LONG).show();
			actividadProcesadora.anular(mensajeError);
		} else {
			actividadProcesadora.procesar(null);
		}			
	}
}
