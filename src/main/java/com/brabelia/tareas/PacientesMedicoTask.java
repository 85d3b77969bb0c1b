/*
 * Posts form parameters to a server URL off the UI thread, parses the XML reply into a list of
 * DtoPaciente and passes it to a ProcesarDatos callback. onPreExecute shows a progress dialog.
 * doInBackground sends the request, buffers the reply and chooses a patients or errors handler by
 * tag. onPostExecute closes the dialog and calls procesar with the patients, or shows a Toast and
 * calls anular with mensajeError. That message is filled on the worker thread and read only after
 * doInBackground has returned.
 */
package com.brabelia.tareas;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.util.Xml;
import android.widget.Toast;

import com.brabelia.R;
import com.brabelia.dto.DtoPaciente;
import com.brabelia.handler.HandlerErrores;
import com.brabelia.handler.HandlerPacientes;
import com.brabelia.utils.ProcesarDatos;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Vector;

import javax.xml.parsers.SAXParser;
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

public class PacientesMedicoTask extends AsyncTask<String, Float, Vector<DtoPaciente>> {
    
    private static String LOG_TAG = PacientesMedicoTask.class.getSimpleName();
    /**
     * Starts empty so server errors can be appended one per line; the catch blocks overwrite it.
     */
    private String mensajeError = "";
    protected Context mContext;
    /**
     * Must be non-null, since isEmpty is called on it; a null list ends in the general catch.
     */
    private ArrayList<NameValuePair> mParametros;
    private ProgressDialog dialog;
    private ProcesarDatos actividadProcesadora;
    
    public PacientesMedicoTask(ProcesarDatos actividad, Context caller, ArrayList<NameValuePair> parametros) {
        actividadProcesadora = actividad;
        mContext = caller;
        mParametros = parametros;
    }
        
    @Override
    protected void onPreExecute() {
        // Indeterminate dialog with an empty title, shown on the UI thread before the request;
        // onPostExecute dismisses it.
        dialog = 
            ProgressDialog.show(mContext, 
                                "", 
                                mContext.getString(R.string.dialogo_obteniendo_pacientes), 
                                true);
    }

    @Override
    protected Vector<DtoPaciente> doInBackground(String... urls) {
        // Starts as an empty vector, so a reply with neither <paciente> nor <error> reaches
        // procesar as an empty list, not as a failure.
        Vector<DtoPaciente> pacientes=new Vector<DtoPaciente>();
        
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
            request = new HttpPost(urls[0]);
    
            // With no parameters the POST has no body; otherwise they are form-encoded as UTF-8,
            // e.g. (id, 7) becomes id=7.
            if (!mParametros.isEmpty())
                request.setEntity(new UrlEncodedFormEntity(mParametros, "UTF-8"));
    
    
            httpResponse= client.execute(request);
                
            HttpEntity respEntity =httpResponse.getEntity(); 
            InputStream inputStream = respEntity.getContent();
            // Buffered whole so the substring checks below can run before parsing.
            String xmlResponse = inputStreamToString(inputStream);
            
            HandlerErrores myHandlerError = new HandlerErrores();
            HandlerPacientes myHandlerPacientes = new HandlerPacientes();
            // <paciente> is tested first, so a reply containing both tags is parsed as patients.
            if (xmlResponse.contains("<paciente>")) {
                xr.setContentHandler(myHandlerPacientes);
                Xml.parse(xmlResponse, myHandlerPacientes);
                pacientes = myHandlerPacientes.getPacientes();
            }
            else if(xmlResponse.contains("<error>")) {
                xr.setContentHandler(myHandlerError);
                Xml.parse(xmlResponse, myHandlerError);
                // Each error is logged and appended on its own line; pacientes is nulled only when
                // at least one string comes back, so an empty error list still counts as success.
                for(String error : myHandlerError.getStrings()) {
                    Log.e(LOG_TAG,"Respuesta de Error obteniendo pacientes: "+error);
                    mensajeError+="\n"+error;
                    pacientes = null;
                }
            }
        } 
        catch (IOException e){
            // Each catch replaces mensajeError, and the null result routes onPostExecute to
            // anular.
            mensajeError = mContext.getString(R.string.error_conectando_pacientes_medico) + ": " + e.getMessage();
            Log.e(LOG_TAG, mensajeError, e);
            pacientes = null;
        }
        catch (SAXException e){
            mensajeError = mContext.getString(R.string.error_parseando_pacientes_medico) + ": " + e.getMessage();
            Log.e(LOG_TAG, mensajeError, e);
            pacientes = null;
        }
        catch (Exception e){//catch normal de cualquier excepcion
            // Catches anything else, such as parser configuration failures or a missing URL
            // argument.
            e.printStackTrace();
            mensajeError = mContext.getString(R.string.error_general_pacientes_medico) + ": " + e.getMessage();
            Log.e(LOG_TAG, mensajeError, e);
            pacientes = null;
        }
        return pacientes;
    }
    
    /**
     * Reads with the platform default charset and rejoins lines with "\n", so "a\r\nb" becomes
     * "a\nb\n"; closing the reader closes the stream.
     */
    public String inputStreamToString(InputStream stream) throws IOException {
        BufferedReader br = new BufferedReader(new InputStreamReader(stream));
        StringBuilder sb = new StringBuilder();
        String line;

        while ((line = br.readLine()) != null) {
              sb.append(line + "\n");
         }
        br.close();
        return sb.toString();
    }
    
    @Override
    protected void onProgressUpdate(Float... valores) {
        // Fraction to percent, e.g. 0.999f rounds to 100.
        int p = Math.round(100*valores[0]);
        dialog.setProgress(p);
    }
    @Override
    protected void onPostExecute(Vector<DtoPaciente> pacientes) {
        if (dialog!=null) {
            dialog.dismiss();
            dialog = null;
        }
        if (pacientes!=null) {
            // Copied one by one because a Vector<DtoPaciente> cannot be passed where a
            // Vector<Object> is expected under Java generics.
            Vector<Object> salida = new Vector<Object>();
            for(DtoPaciente dto : pacientes) {
                salida.add(dto);
            }
            actividadProcesadora.procesar(salida);
        }
        else {
            // On failure the message is shown to the user and also passed to anular; after server
            // errors it starts with a newline.
            Toast toast = Toast.makeText(mContext, mensajeError, Toast.LENGTH_LONG);
            toast.show();
            actividadProcesadora.anular(mensajeError);
        }
    }
}
