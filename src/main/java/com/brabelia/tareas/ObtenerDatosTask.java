/*
 * Posts form parameters to a server URL off the UI thread, parses the XML reply into a DtoDatos
 * and passes it to a ProcesarDatos callback. The constructor stores the callback, the context, the
 * parameter list and a user type. onPreExecute shows a progress dialog, and doInBackground sends
 * the request and picks a handler by tag. onPostExecute attaches the user type to the result and
 * calls procesar, or shows a Toast and calls anular on failure. mensajeError is filled on the
 * worker thread and read in onPostExecute after doInBackground returns.
 */
package com.brabelia.tareas;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.util.Xml;
import android.widget.Toast;

import com.brabelia.R;
import com.brabelia.dto.DtoDatos;
import com.brabelia.handler.HandlerDatos;
import com.brabelia.handler.HandlerErrores;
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

public class ObtenerDatosTask extends AsyncTask<String, Float, DtoDatos> {
    
    private static String LOG_TAG = ObtenerDatosTask.class.getSimpleName();
    /**
     * tipoUsuario is not sent to the server; it is only copied onto the result in onPostExecute.
     */
    private String tipoUsuario="",
                   mensajeError="";
    protected Context mContext;
    /**
     * Must be non-null: isEmpty is called on it, and a null list ends in the general catch as a
     * NullPointerException.
     */
    private ArrayList<NameValuePair> mParametros;
    private ProgressDialog dialog;
    private ProcesarDatos actividadProcesadora;
    
    
    public ObtenerDatosTask(ProcesarDatos actividad, Context caller, ArrayList<NameValuePair> parametros, String tipoUsuario) {
        actividadProcesadora = actividad;
        mContext = caller;
        mParametros = parametros;
        this.tipoUsuario = tipoUsuario;
    }
        
    @Override
    protected void onPreExecute() {
       dialog = 
            ProgressDialog.show(mContext, 
                                "", 
                                mContext.getString(R.string.dialogo_obteniendo_datos), 
                                true);
    }

    @Override
    protected DtoDatos doInBackground(String... urls) {
        // A fresh DtoDatos is the result when the reply has neither <datos> nor <error>, so that
        // case reaches procesar as success.
        DtoDatos datos=new DtoDatos();
        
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
    
            // An empty list sends a POST with no body; otherwise the pairs are form-encoded as
            // UTF-8, e.g. (a, 1) and (b, "x y") become a=1&b=x+y.
            if (!mParametros.isEmpty())
                request.setEntity(new UrlEncodedFormEntity(mParametros, "UTF-8"));
    

            httpResponse= client.execute(request);
                
            HttpEntity respEntity =httpResponse.getEntity(); 
            InputStream inputStream = respEntity.getContent();
            // The whole body is buffered so the tag checks below can run before parsing.
            String xmlResponse = inputStreamToString(inputStream);
            
            //Definimos Handlers
            HandlerErrores myHandlerError = new HandlerErrores();
            HandlerDatos myHandlerDatos = new HandlerDatos();
            //Procedemos a procesar xml
            if (xmlResponse.contains("<datos>")) {
                // <datos> is tested first by plain substring match, so it wins when the reply also
                // contains <error>.
                xr.setContentHandler(myHandlerDatos);
                Xml.parse(xmlResponse, myHandlerDatos);
                datos = myHandlerDatos.getDtoDatos();
            }
            else if(xmlResponse.contains("<error>")) {
                xr.setContentHandler(myHandlerError);
                Xml.parse(xmlResponse, myHandlerError);
                // Each server error is logged and appended on its own line; datos is nulled only
                // when at least one string comes back, otherwise the fresh DtoDatos is returned.
                for(String error : myHandlerError.getStrings()) {
                    Log.e(LOG_TAG,"Respuesta de Error obteniendo datos: "+error);
                    mensajeError+="\n"+error;
                    datos = null;
                }
            }
        } 
        catch (IOException e){
            // Each catch replaces any earlier message, and the null result routes onPostExecute to
            // the failure branch.
            mensajeError = mContext.getString(R.string.error_conectando_datos) + ": " + e.getMessage();
            Log.e(LOG_TAG, mensajeError, e);
            datos = null;
        }
        catch (SAXException e){
            mensajeError = mContext.getString(R.string.error_parseando_datos) + ": " + e.getMessage();
            Log.e(LOG_TAG, mensajeError, e);
            datos = null;
        }
        catch (Exception e){//catch normal de cualquier excepcion
            // Catches anything else, such as parser configuration failures, a missing URL argument
            // or a null parameter list.
            e.printStackTrace();
            mensajeError = mContext.getString(R.string.error_general_datos) + ": " + e.getMessage();
            Log.e(LOG_TAG, mensajeError, e);
            datos = null;
        }
        return datos;
    }
    
    /**
     * Reads with the platform default charset and rejoins lines with "\n", always ending with a
     * newline; closing the reader closes the response stream.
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
        // Converts a 0..1 fraction to a percent, e.g. 0.25f gives 25.
        int p = Math.round(100*valores[0]);
        dialog.setProgress(p);
    }
    @Override
    protected void onPostExecute(DtoDatos resultado) {
        if (dialog!=null) {
            dialog.dismiss();
            dialog = null;
        }
        if (resultado!=null) {
            Vector<Object> salida = new Vector<Object>();
            // The user type given to the constructor is attached on the UI thread, just before the
            // result goes on as the only element of salida.
            resultado.setTipoUsuario(tipoUsuario);
            salida.add(resultado);
            actividadProcesadora.procesar(salida);
        }
        else {
            // On failure the text is shown to the user and also passed to anular; after server
            // errors it begins with a newline.
            Toast toast = Toast.makeText(mContext, mensajeError, Toast.LENGTH_LONG);
            toast.show();
            actividadProcesadora.anular(mensajeError);
        }
    }
}
