/*
 * Finds the PDF of a saved protocol on external storage and then, on the UI thread, opens it,
 * emails it or deletes its database record, according to the action code given to the constructor.
 * The constructor builds two names from the protocol. doInBackground only resolves the file path
 * and returns 0 or 1. onPreExecute shows a dialog whose text depends on the action, and
 * onPostExecute dismisses it and switches first on that result and then on the action. The
 * fragment supplies the activity, the strings and the list refresh, so it must still be attached
 * to its activity when the callbacks run.
 */
package com.brabelia.tareas;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import com.brabelia.R;
import com.brabelia.dto.DtoProtocolo;
import com.brabelia.fragments.ListaProtocolosOfflineFragment;
import com.brabelia.sqlite.ProtocolosDataSource;

import java.io.File;

/**Esta clase ubica el PDF de un protocolo guardado en la memoria externa y, segun la accion pedida,
 * lo abre con una aplicacion de visualizacion de pdfs, lo envia por email o lo borra de la base de datos local */
public class OfflinePDFTask extends AsyncTask<String, Void, Integer>{
    /**
     * Action codes for accion; any other value shows no dialog, and on success it does nothing
     * past the file-URI setup.
     */
    private static final int VER_PDF=1;private static final int ENVIAR_POR_EMAIL_PDF=2;private static final int BORRAR_PDF=3;
	private static String LOG_TAG = OfflinePDFTask.class.getSimpleName();
	
    
	protected ProgressDialog mWorkingDialog;
	/**
	 * Holds the exception message when building the path fails; shown in the dialog for result 1.
	 */
	protected String mError = "";
	protected File archivo;
	protected String mFileName;
    /**
     * numeroProtocolo is the file name and is used in the email; numeroProtocoloConCeros uses the
     * formatted getters, has no extension and appears only in the deletion message.
     */
    private String urlProtocolo,numeroProtocolo,numeroProtocoloConCeros;
    private ListaProtocolosOfflineFragment fragmento;
    protected DtoProtocolo protocoloElegido;
    private int accionDeseada;

	
	public OfflinePDFTask(ListaProtocolosOfflineFragment fragmento, DtoProtocolo protocolo, int accion) {
	    this.fragmento = fragmento;
	    protocoloElegido = protocolo;
	    // For origin 5, protocol 1234 and shipment 1 this gives "5-1234-1.pdf".
	    numeroProtocolo=protocolo.getOrigen().toString()+"-"+protocolo.getProtocolo()+"-"+protocolo.getNroEnvio()+".pdf";
	    numeroProtocoloConCeros = protocolo.getOrigenFormateado()+"-"+
	                              protocolo.getProtocoloFormateado()+"-"+
	                              protocolo.getNroEnvio();
	    accionDeseada = accion;
    }
	
	@Override
	protected Integer doInBackground(String... urls) {
	    
	    // The URL is kept in a field; the file path comes from the protocol numbers, not from the
	    // URL.
	    urlProtocolo = urls[0];
	    return guardarEnMemoriaExterna(urlProtocolo);
	}
	
	/**
	 * Returns 0 once archivo and mFileName are set and 1 if building the path throws; the file
	 * itself is only used later, in onPostExecute.
	 */
	private Integer guardarEnMemoriaExterna(String urlBuscado) {
		try{
	    	// The folder sits directly under the external storage root, and the file inside it is
	    	// named numeroProtocolo.
	    	File dir = new File(Environment.getExternalStorageDirectory().getPath()+"/Hidalgo");
	    	//Just make sure the path exists
	    	dir.mkdirs();
	    	//Create the file
	    	archivo = new File(dir, numeroProtocolo);
	    	mFileName=archivo.getAbsolutePath();
		}
		catch(Exception e){
			Log.e(LOG_TAG,"Error Guardando Resultados: "+e.getMessage());
			mError=e.getMessage();
			return 1;
		}
		return 0;
	}
	
    @Override
    protected void onPreExecute() {
        // Only the dialog message differs between actions; an unknown action leaves mWorkingDialog
        // null.
        switch(accionDeseada) {
            case VER_PDF:
                mWorkingDialog = 
                        ProgressDialog.show(fragmento.getActivity(), "", 
                                            fragmento.getString(R.string.dialogo_abriendo_protocolo), 
                                            true);
                break;
            case ENVIAR_POR_EMAIL_PDF:
                mWorkingDialog = 
                        ProgressDialog.show(fragmento.getActivity(), "", 
                                            fragmento.getString(R.string.dialogo_enviando_protocolo), 
                                            true);
                break;
            case BORRAR_PDF:
                mWorkingDialog = 
                        ProgressDialog.show(fragmento.getActivity(), "", 
                                            fragmento.getString(R.string.dialogo_borrando_protocolo), 
                                            true);
                break;
        }
    }
 
    @Override
    protected void onPostExecute(Integer result) {
        // Checked for null and for showing because an unknown action never creates the dialog.
        if(mWorkingDialog != null && mWorkingDialog.isShowing()) {
            mWorkingDialog.dismiss();
            mWorkingDialog = null;
        }
        
        String mensaje;
        AlertDialog msgDialog;
        Uri uri;
        ProtocolosDataSource datasource;
        String mensajeError;
        // Result 0 means the path is ready; 1 shows mError in an alert; any other value does
        // nothing.
        switch(result){
            case 0:
                //Permite pasar URIs file:// a otras aplicaciones en Android 7 o superior, al ver o al enviar
                DownloadPDFTask.permitirUriDeArchivo();
                switch(accionDeseada) {
                    case VER_PDF:
                        uri = Uri.fromFile(archivo);
                        mensaje = fragmento.getString(R.string.abriendo) + ": "+uri.getPath();
                        Log.i(LOG_TAG, mensaje);
                        Toast.makeText(fragmento.getActivity(), mensaje, Toast.LENGTH_LONG).show();
                        //Abre el archivo en viewer de pdfs...
                        try {
                            Intent intentUrl = new Intent(Intent.ACTION_VIEW);
                            intentUrl.setDataAndType(uri, "application/pdf");
                            // setFlags replaces every flag on the intent rather than adding to
                            // them.
                            intentUrl.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            fragmento.startActivity(intentUrl);
                        }
                        catch (ActivityNotFoundException e) {
                        	// startActivity throws this when no installed app handles a PDF view
                        	// intent, and the user gets a Toast instead.
                        	mensajeError = fragmento.getString(R.string.error_no_dispone_lector_pdf);
                        	Log.e(LOG_TAG, mensajeError);
                            Toast.makeText(fragmento.getActivity(), mensajeError, Toast.LENGTH_LONG).show();
                        }
                        
                        break;
                    case ENVIAR_POR_EMAIL_PDF:
                        Intent email = new Intent(Intent.ACTION_SEND);
    
                        // Subject and body both use numeroProtocolo, which includes the .pdf
                        // extension.
                        email.putExtra(Intent.EXTRA_SUBJECT, "Acme Diagnostica: "+fragmento.getString(R.string.protocolo)+" "+numeroProtocolo);
                        email.putExtra(Intent.EXTRA_TEXT, fragmento.getString(R.string.el_protocolo)+" "+numeroProtocolo+" "+fragmento.getString(R.string.esta_adjunto));
    
                        // need this to prompts email client only
                        email.setType("message/rfc822");
    
                        uri = Uri.fromFile(archivo);
                        // The file URI in EXTRA_STREAM is the attachment.
                        email.putExtra(Intent.EXTRA_STREAM, uri);
                        
                        try {
                            // A chooser lets the user pick the mail app; if none can be started,
                            // an alert is shown instead.
                            fragmento.startActivity(Intent.createChooser(email,fragmento.getString(R.string.seleccione_cliente)+":"));
                        }
                        catch (ActivityNotFoundException ex) {
                            msgDialog = createAlertDialog("Error",fragmento.getString(R.string.error_cliente), "Ok");
                            msgDialog.show();
                        }
                        break;
                    case BORRAR_PDF:
                        // Opened, used and closed in this one step, on the UI thread.
                        datasource = new ProtocolosDataSource(fragmento.getActivity());
                        datasource.open();
                        // The record is found by origin, protocol and shipment number; this code
                        // does not remove the PDF file from storage.
                        datasource.borrarProtocolo(protocoloElegido.getOrigen(),
                                                   protocoloElegido.getProtocolo(),
                                                   protocoloElegido.getNroEnvio());
                        datasource.close();
                        msgDialog = createAlertDialog(fragmento.getString(R.string.atencion),fragmento.getString(R.string.el_protocolo)+" "+numeroProtocoloConCeros+" "+fragmento.getString(R.string.eliminado_correctamente), "Ok");
                        msgDialog.show();
                        // Refreshes the fragment's list so the deleted protocol disappears from
                        // it.
                        fragmento.actualizarListaProtocolos();
                        break;
                }
                break;
            case 1:
                msgDialog = createAlertDialog("Error", fragmento.getString(R.string.error_descargando) + ": " + mError, "Ok");
                msgDialog.show();
                break;
        }
    }
    
    /**
     * Builds a one-button alert whose button only dismisses it; callers still have to call show.
     */
    private AlertDialog createAlertDialog(String title, String msg, String buttonText) {
        AlertDialog msgDialog;
        // Create popup dialog
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(fragmento.getActivity());
        msgDialog = dialogBuilder.create();
        msgDialog.setTitle(title);
        msgDialog.setMessage(msg);
        // msgDialog is assigned only once, so the anonymous listener can capture it and dismiss
        // the dialog.
        msgDialog.setButton(buttonText, new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int idx) {
                msgDialog.dismiss();
            }
        });
        return msgDialog;
    }
	    
}
