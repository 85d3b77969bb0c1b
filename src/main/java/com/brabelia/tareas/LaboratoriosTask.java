/*
 * Asks a server for the laboratory's centres on a background thread and hands them to a
 * ProcesarDatos callback. onPreExecute shows a progress dialog. doInBackground posts to the URL,
 * buffers the whole reply as a string and picks a SAX handler by the tag it contains.
 * onPostExecute closes the dialog and calls either procesar with the centres or anular with
 * mensajeError. mensajeError is written on the worker thread and read in onPostExecute, which
 * AsyncTask runs only after doInBackground has returned.
 */
package com.brabelia.tareas;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.util.Xml;

import com.brabelia.R;
import com.brabelia.dto.DtoCentro;
import com.brabelia.handler.HandlerCentros;
import com.brabelia.handler.HandlerErrores;
import com.brabelia.utils.ProcesarDatos;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**Esta clase es una tarea que solicita al servidor los centros o filiales del laboratorio.
 * Utiliza los Handlers HandlerCentros para procesar el XML de respuesta (si hubo una respuesta correcta)
 * HandlerErrores (si la respuesta indica un error) y devuelve un Vector de DtoCentro que contiene toda la información
 */
public class LaboratoriosTask extends AsyncTask<String, Float, Vector<DtoCentro>>{
	//Variable para enviar mensajes al logcat
	private static String LOG_TAG = LaboratoriosTask.class.getSimpleName();
	
	protected Context mContext;
    private ProgressDialog dialog;
    private ProcesarDatos actividadProcesadora;
    /**
     * Starts empty so the server-error branch can append one line per error; the catch blocks
     * overwrite it instead of appending.
     */
    private String mensajeError = "";
    
	public LaboratoriosTask(ProcesarDatos actividad, Context caller) {
        actividadProcesadora = actividad;
        mContext = caller;
	}
    
	@Override
    protected void onPreExecute() {
        // Indeterminate dialog with an empty title, created on the UI thread before the request
        // starts; onPostExecute dismisses it.
        dialog = 
            ProgressDialog.show(mContext, 
                                "", 
                                mContext.getString(R.string.dialogo_descargando_laboratorios), 
                                true);
    }
	
	@Override
	protected Vector<DtoCentro> doInBackground(String... urls) {
		// Starts as an empty vector, so a reply holding neither <centro> nor <error> reaches
		// procesar as an empty list rather than as a failure.
		Vector<DtoCentro> centros = new Vector<DtoCentro>();
		SAXParserFactory spf;
		SAXParser sp;
		XMLReader xr;
		HttpClient client;
		HttpPost request;
		HttpResponse httpResponse;
	    
	    try{
	    	spf = SAXParserFactory.newInstance();
	    	client = new DefaultHttpClient();
	    	sp = spf.newSAXParser();
	    	xr = sp.getXMLReader();
	    	// Only the first URL is used; calling execute with no arguments throws
	    	// ArrayIndexOutOfBoundsException, which ends in the general catch.
	    	request = new HttpPost(urls[0]);
	    	// A POST with no body; the reply body is read whatever its status code and is then
	    	// checked for tags.
	    	httpResponse= client.execute(request);
	    		
		    HttpEntity respEntity =httpResponse.getEntity(); 
		    InputStream inputStream = respEntity.getContent();
		    String xmlResponse = inputStreamToString(inputStream);
		    //Definimos los handlers
		    HandlerCentros myHandlerCentros = new HandlerCentros();
	        HandlerErrores myHandlerErrores = new HandlerErrores();
		    // A plain substring test chooses the handler, and <centro> is checked first, so it
		    // wins when both tags appear.
		    if (xmlResponse.contains("<centro>")) {
		        xr.setContentHandler(myHandlerCentros);
              	Xml.parse(xmlResponse, myHandlerCentros);
              	centros = myHandlerCentros.getDtoCentros();
		    }
		    else if(xmlResponse.contains("<error>")) {
                xr.setContentHandler(myHandlerErrores);
                Xml.parse(xmlResponse, myHandlerErrores);
                // centros becomes null only inside the loop, so an <error> reply that yields no
                // strings keeps the empty vector and is reported as success; with errors "a" and
                // "b", mensajeError ends as "\na\nb".
                for(String err : myHandlerErrores.getStrings()) {
                    mensajeError += "\n" + err;
                    centros = null;
                }
		    }
	    } 
	    catch (IOException e){
	    	// Each catch replaces mensajeError, and the null result sends onPostExecute to anular.
	    	mensajeError = mContext.getString(R.string.error_conectando_laboratorios) + ": " + e.getMessage();
	    	Log.e(LOG_TAG, mensajeError, e);
		    centros = null;
	    }
	    catch (SAXException e){
	    	mensajeError = mContext.getString(R.string.error_parseando_laboratorios) + ": " + e.getMessage();
	    	Log.e(LOG_TAG, mensajeError, e);
		    centros = null;
	    }
        catch (Exception e){//catch normal de cualquier excepcion
            // Reached for any other exception, such as a parser configuration failure from
            // newSAXParser or a missing URL argument.
            e.printStackTrace();
            mensajeError = mContext.getString(R.string.error_general_laboratorios) + ": " + e.getMessage();
            Log.e(LOG_TAG, mensajeError, e);
            centros = null;
        }
		return centros;
	}
	@Override
    protected void onProgressUpdate(Float... valores) {
        // Scales a 0..1 fraction to a percent, e.g. 0.456f becomes 46.
        int p = Math.round(100*valores[0]);
        dialog.setProgress(p);
    }
	
	@Override
    protected void onPostExecute(Vector<DtoCentro> centrosLeidos) {
        if (dialog!=null) {
            dialog.dismiss();
            dialog = null;
        }
        if (centrosLeidos!=null) {
            // Copied element by element because a Vector<DtoCentro> is not a Vector<Object> under
            // Java generics, and procesar receives the Object vector.
            Vector<Object> salida = new Vector<Object>();
            for(DtoCentro dto : centrosLeidos) {
                salida.add(dto);
            }
            actividadProcesadora.procesar(salida);
        }
        else {
            actividadProcesadora.anular(mensajeError);
        }
    }
	/**
	 * Reads with the platform default charset and rejoins lines with "\n", so "a\r\nb" becomes
	 * "a\nb\n"; a trailing newline is always added.
	 */
	public String inputStreamToString(InputStream stream) throws IOException {
        BufferedReader br = new BufferedReader(new InputStreamReader(stream));
        StringBuilder sb = new StringBuilder();
        String line;

        while ((line = br.readLine()) != null) {
              sb.append(line + "\n");
         }
        // Closing the reader also closes the response stream underneath it.
        br.close();
        return sb.toString();
    }
	
}
