/*
 * Fetches a list of protocols from a server with an HTTP POST in the background and hands the
 * result to a ProcesarDatos callback on the UI thread. onPreExecute shows a progress dialog.
 * doInBackground posts the form parameters, reads the whole body into a string and picks a SAX
 * handler by searching for marker substrings. onPostExecute dismisses the dialog and calls either
 * procesar or anular. The terms text, the two flags and the error text are written during the
 * background step and read afterwards in onPostExecute, which AsyncTask runs after doInBackground
 * returns.
 */
package com.brabelia.tareas;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.util.Xml;

import com.brabelia.R;
import com.brabelia.dto.DtoProtocolo;
import com.brabelia.handler.HandlerContrato;
import com.brabelia.handler.HandlerErrores;
import com.brabelia.handler.HandlerProtocolos;
import com.brabelia.utils.ProcesarDatos;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Vector;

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

/**
 * Takes URL strings as input and yields the parsed protocols, or null when the request failed or
 * the server reported errors.
 */
public class ProtocolosTask extends AsyncTask<String, Float, Vector<DtoProtocolo>> {

    /* For logger identifier */
    public static final String LOG_TAG = ProtocolosTask.class.getSimpleName();

    /**
     * Starts empty; onPostExecute calls anular only when this is non-empty, so a null result with
     * no message produces no callback at all.
     */
    private String mensajeError = "";
    protected Context mContext;

    private String terminos = "";
    /**
     * Both flags default to true and are only cleared when the matching NO marker appears in a
     * successful response.
     */
    private Boolean aceptoTerminos = true;
    private Boolean cambioClave = true;
    private ProgressDialog dialog;
    private ProcesarDatos actividadProcesadora;
    private String tipoUsuario = "";

    private ArrayList<NameValuePair> mParametros;

    /**
     * The user type string is stamped onto every parsed protocol.
     */
    public ProtocolosTask(ProcesarDatos actividad, Context caller, ArrayList<NameValuePair> parametros, String tipoUsuario){
        actividadProcesadora = actividad;
        mContext = caller;
        mParametros = parametros;
        this.tipoUsuario = tipoUsuario;
    }

    /**
     * The dialog is indeterminate and shown on the UI thread before the background work starts.
     */
    protected void onPreExecute(){
        dialog = ProgressDialog.show(mContext, "",
                mContext.getString(R.string.dialogo_obteniendo_protocolos), true
                );
    }

    /**
     * Only urls[0] is used; further URLs are ignored.
     */
    protected Vector<DtoProtocolo> doInBackground(String... urls) {
        Vector<DtoProtocolo> protocolos = new Vector <DtoProtocolo>();

        try {
            /* For communication management and connection */
            SAXParserFactory spf = SAXParserFactory.newInstance();
            HttpClient client = new DefaultHttpClient( );

            /* For XML parsing */
            XMLReader xr = spf.newSAXParser().getXMLReader();

            HttpPost request = new HttpPost(urls[0]);
            // With an empty parameter list the POST is sent with no body.
            if (!mParametros.isEmpty()) {
                request.setEntity(new UrlEncodedFormEntity(mParametros, "UTF-8"));
            }

            HttpResponse httpResponse = client.execute(request);
            HttpEntity respEntity = httpResponse.getEntity();
            InputStream inputStream = respEntity.getContent();

            String xmlResponse = inputStreamToString(inputStream); //Response content as string for full response analysis

            HandlerProtocolos myHandlerProtocolos = new HandlerProtocolos(); //For protocolos XML response
            HandlerErrores myHandlerError = new HandlerErrores(); //For error XML response
            HandlerContrato myHandlerContrato = new HandlerContrato(); //For terms and conditions XML response

            // Checked before the error marker, so a body containing both markers is treated as a
            // success; a body with neither returns the empty vector, and the callback then
            // receives an empty list with the flags still true.
            if (xmlResponse.contains("<protocolos type=")) { //If response is ok
                xr.setContentHandler(myHandlerProtocolos); //For parsing the XML response with the proper handler
                Xml.parse(xmlResponse, myHandlerProtocolos);
                protocolos = myHandlerProtocolos.getDtoProtocolos(); //Retrieve the information
                for(int i=0; i<protocolos.size(); i++) {
                    DtoProtocolo protocolo = protocolos.get(i);
                    // A missing doctor, or the literal text null in any letter case, becomes N/A.
                    if (protocolo.getMedico() == null || protocolo.getMedico().equalsIgnoreCase("null")) {
                        protocolo.setMedico("N/A");
                    }
                    protocolo.setTipoUsuario(tipoUsuario);
                }

                Log.i(LOG_TAG, "Protocolos: " + protocolos.size());
                // Terms are parsed from the same body with a second handler, only inside the
                // success branch.
                if (xmlResponse.contains("<terminosAceptados>NO</terminosAceptados>")) { //Terminos y Condiciones?
                    xr.setContentHandler(myHandlerContrato); //For parsing the XML response with the proper handler
                    Xml.parse(xmlResponse, myHandlerContrato);
                    aceptoTerminos = false; //Set the flag to ask for offer of terms and condition
                    terminos = myHandlerContrato.getTerminos();
                    Log.i(LOG_TAG, "Terminos Aceptados: NO");
                }
                if (xmlResponse.contains("<cambioClave>NO</cambioClave>")) { //cambioClave?
                    cambioClave = false;
                    Log.i(LOG_TAG, "Cambio Clave: NO");
                }
            }
            else if (xmlResponse.contains("<error>")) { //If response is an error
                xr.setContentHandler(myHandlerError); //For parsing the XML response with the proper handler
                Xml.parse(xmlResponse, myHandlerError);

                // Each error line is appended after a newline, so two errors yield a message
                // starting with a newline followed by both lines.
                for (String error: myHandlerError.getStrings()) { //forEach error coming, collect it for the user
                    Log.e(LOG_TAG, "Respuesta de Error obteniendo Protocolos: " + error);
                    mensajeError += "\n" + error;
                    protocolos = null;
                }
            }
            return protocolos;
        } catch (IOException e) {
            // IOException and SAXException are caught before the general handler. Every path
            // sets a non-empty message and then falls through to return null.
            mensajeError = mContext.getString(R.string.error_conectando_protocolos) + ": " + e.getMessage();
            Log.e(LOG_TAG, mensajeError, e);
        } catch (SAXException e) {
            mensajeError = mContext.getString(R.string.error_parseando_protocolos) + ": "  + e.getMessage();
            Log.e(LOG_TAG, mensajeError, e);
        } catch (Exception e) {
            e.printStackTrace();
            mensajeError = mContext.getString(R.string.error_general_protocolos) + ": " + e.getMessage();
            Log.e(LOG_TAG, mensajeError, e);
        }

        return null;
    }

    /**
     * Reads with the platform default charset and appends a newline after every line, including
     * the last, so the text "a" and "b" on two lines becomes "a\nb\n" whatever terminators the
     * server used.
     */
    public String inputStreamToString(InputStream is) throws IOException {
        BufferedReader br = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();

        String line = null;
        while ((line = br.readLine()) != null)
            sb.append(line + "\n");

        br.close();
        return sb.toString();
    }

    protected void onProgressUpdate(Float... valores) {
        // Expects a fraction from 0 to 1; for example 0.5 becomes 50.
        int p = Math.round(100*valores[0]);
        dialog.setProgress(p);
    }

    /**
     * Runs on the UI thread after doInBackground.
     */
    protected void onPostExecute(Vector<DtoProtocolo> protocolosLeidos) {
        // Cleared to null after dismissing so a second dismiss is never attempted.
        if (dialog!=null) {
            dialog.dismiss();
            dialog = null;
        }

        Log.i(LOG_TAG, "Protocolos Leidos: "+protocolosLeidos);

        if (protocolosLeidos != null) {
            Vector<Object> salida = new Vector<Object>();
            // Copies into a Vector of Object because procesar takes a generic list.
            for (DtoProtocolo dto : protocolosLeidos) salida.add(dto);
            actividadProcesadora.procesar(salida, aceptoTerminos, cambioClave, terminos);
        }
        else
            if (mensajeError != null && !mensajeError.equalsIgnoreCase(""))
                actividadProcesadora.anular(mensajeError);
    }
}
