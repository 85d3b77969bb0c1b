/*
 * Downloads a protocol PDF from a URL in the background, then opens it, sends it by email or
 * records the protocol in the local database, depending on the action given to the constructor.
 * The constructor fixes the action and builds two labels from the protocol. onPreExecute shows a
 * progress dialog chosen by that action. doInBackground writes the response to a file on external
 * storage and returns 0 or 1, and onPostExecute closes the dialog and acts on that code. The File,
 * URL and error message are kept in fields so the background step can hand them to onPostExecute.
 */
package com.brabelia.tareas;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.StrictMode;
import android.util.Log;
import android.webkit.WebView;
import android.widget.Toast;

import com.brabelia.R;
import com.brabelia.dto.DtoProtocolo;
import com.brabelia.sqlite.ProtocolosDataSource;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public class  DownloadPDFTask extends AsyncTask<String, Void, Integer> {
	private static String LOG_TAG = DownloadPDFTask.class.getSimpleName();
	/**
	 * These are the accepted values of accionDeseada; any other value shows no progress dialog and
	 * does nothing after a successful download.
	 */
	private static final int VER_PDF = 1;
	private static final int ENVIAR_POR_EMAIL_PDF = 2;
	private static final int DESCARGAR_PDF = 3;
	protected String mFileName;
	protected File archivo;
	protected String mError = "";
	protected DtoProtocolo protocoloElegido;
	private Activity myActivity;
	protected ProgressDialog mWorkingDialog;
	private String urlProtocolo;
	private String numeroProtocolo;
	private String numeroProtocoloConCeros;
	private int accionDeseada;
	
	/**
	 * Destinado a ver, enviar o guardar protocolos en pdf
	 * @param calling
	 * @param protocolo Protocolo que se esta visualizando
	 * @param accionInicial 1 = Abrir el pdf, 2 = Guardar y Enviar por Mail, 3 = Guardar en la lista de protocolos
	 */
	public DownloadPDFTask(Activity calling, DtoProtocolo protocolo, int accionInicial) {
		myActivity = calling;
		protocoloElegido  = protocolo;
		// The plain label is also the file name: origin 5, protocol 123 and shipment 2 give
		// "5-123-2", saved as "5-123-2.pdf". The variant below uses the formatted getters and
		// appears in the email subject and the saved message.
		numeroProtocolo=protocolo.getOrigen().toString()+ "-" +
				protocolo.getProtocolo() + "-" + protocolo.getNroEnvio();
		numeroProtocoloConCeros = protocolo.getOrigenFormateado() + "-" +
				protocolo.getProtocoloFormateado() + "-" + protocolo.getNroEnvio();
		accionDeseada = accionInicial;
	}
	
	@Override
	protected Integer doInBackground(String... urls) {
		// Only the first URL is used; it is kept so the viewer fallback in onPostExecute can load
		// the remote document again.
		urlProtocolo = urls[0];
		return guardarEnMemoriaExterna(urlProtocolo);
	}
	

	/**
	 * Returns 0 when the whole body was written and 1 on any exception, with mError holding its
	 * message, which may be null. If mkdirs fails, the FileOutputStream constructor throws and the
	 * result is 1. An existing file with the same name is overwritten.
	 */
	private Integer guardarEnMemoriaExterna (String urlBuscado) {
		int resultado = 0;

			URL url;
			try {
				url = new URL(urlBuscado);

		        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
		        urlConnection.setRequestMethod("GET");
		        urlConnection.setDoInput(true);
		        urlConnection.connect();
		        File dir = new File(Environment
		                .getExternalStorageDirectory()
		                .getPath()
		                + "/Hidalgo"
		        );
		        dir.mkdirs();
		        archivo = new File(dir,
			                numeroProtocolo + ".pdf");
		        // The file is created before the body is requested, so an HTTP error status, which
		        // getInputStream reports by throwing, leaves an empty file behind.
		        FileOutputStream fileOutput = new FileOutputStream(archivo);
				mFileName = archivo.getAbsolutePath();
		        InputStream inputStream = urlConnection.getInputStream();
		        // create a buffer...
		        byte[] buffer = new byte[1024];
		        int bufferLength = 0;
		        while ((bufferLength = inputStream.read(buffer)) > 0 ) {
		            fileOutput.write(buffer, 0, bufferLength);
		        }
				//Cierro la salida
				fileOutput.close();

			} catch (Exception e) {
				Log.e(LOG_TAG, "Error descargando: " + e.getMessage());
				mError = e.getMessage();
				resultado = 1;
			}

        return resultado;
	}

	/**
	 * Writes into app-private storage instead, under numeroProtocolo with no ".pdf" extension, and
	 * does not set archivo. It follows the same 0/1 result and mError convention as the external
	 * variant.
	 */
	private Integer guardarEnMemoriaInterna (String urlBuscado) {
        // Stream setup
        byte[] dataBuffer = new byte[8192];
        int resultado = 0;

		try {
			mFileName = numeroProtocolo;
			Log.i(LOG_TAG, "Abriendo Conexion: " + urlBuscado);
			URL urlReport = new URL(urlBuscado);
			URLConnection urlConn = urlReport.openConnection();
			urlConn.setDoInput(true);

			Log.i(LOG_TAG, "Obteniendo Stream ");

			// Open a stream from the URL
			InputStream streamInput = urlConn.getInputStream();

			BufferedInputStream bufferedStreamInput = new BufferedInputStream(streamInput);
			//Creo el archivo de salida
			FileOutputStream outputStream = myActivity.openFileOutput(mFileName, Context.MODE_PRIVATE);

		    Log.i(LOG_TAG, "Leyendo Input Stream");

			// Read the data from the stream
			while (true) {
				int nRead = bufferedStreamInput.read(dataBuffer);
				if (nRead <= 0)
					break;
				// Write to local file
				outputStream.write(dataBuffer, 0, nRead);
			}

			Log.i(LOG_TAG, "Termino de Leer ");

			// Close local file
			outputStream.close();
			

			//Todo ok 0
			resultado = 0;

		} catch (Exception e) {
			Log.e(LOG_TAG, "Error descargando: " + e.getMessage());
			mError = e.getMessage();
			resultado = 1;
		}
		return resultado;
	}

	@Override
	protected void onPreExecute() {
		// The dialog is indeterminate because no progress is published; an unknown action leaves
		// mWorkingDialog null, which onPostExecute allows for.
		switch (accionDeseada) {
		case VER_PDF:
			mWorkingDialog = ProgressDialog.show(myActivity, "", myActivity.getString(R.string.dialogo_abriendo_protocolo), true);
			break;
		case ENVIAR_POR_EMAIL_PDF:
			mWorkingDialog = ProgressDialog.show(myActivity, "", myActivity.getString(R.string.dialogo_adjuntando_protocolo), true);
			break;
		case DESCARGAR_PDF:
			mWorkingDialog = ProgressDialog.show(myActivity, "", myActivity.getString(R.string.dialogo_descargando_protocolo), true);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onPostExecute(Integer result) {
		// Cierro el trabajo con pantalla de proceso si es que existe
		if (mWorkingDialog != null && mWorkingDialog.isShowing()) {
			mWorkingDialog.dismiss();
			mWorkingDialog = null;
		}
		
		switch (result) {
		case 0:
			// Al ver o al enviar el pdf
			permitirUriDeArchivo();
			switch (accionDeseada) {
			case VER_PDF:
				Uri path = Uri.fromFile(archivo);
				Log.i(LOG_TAG, "Abriendo: " + path.getPath());
				Toast.makeText(myActivity, myActivity.getString(R.string.abriendo) + ": " + path.getPath(), Toast.LENGTH_LONG).show();
				try {
					Intent intentUrl = new Intent(Intent.ACTION_VIEW);
					intentUrl.setDataAndType(path, "application/pdf");
					intentUrl.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					myActivity.startActivity(intentUrl);

				} catch (ActivityNotFoundException e) {
					String mensaje = myActivity.getString(R.string.no_dispone_lector);
					Log.i(LOG_TAG, mensaje);
					Toast.makeText(myActivity, mensaje, Toast.LENGTH_LONG).show();

					// Abro en la pantalla de la propia aplicación
					WebView mWebView = new WebView(myActivity);
					mWebView.getSettings().setJavaScriptEnabled(true);
					String link = "https://docs.google.com/gview?embedded=true&url=" + Uri.encode(urlProtocolo);
					mWebView.loadUrl(link);
					myActivity.setContentView(mWebView);
				} catch (Exception ex) {
					ex.printStackTrace();
					createAlertDialog("Error", ex.getMessage(), "Ok").show();
				}
				break;
			case ENVIAR_POR_EMAIL_PDF:
				//Enviar por Email el mensaje
				Intent email = new Intent(android.content.Intent.ACTION_SEND );
				email.putExtra(android.content.Intent.EXTRA_SUBJECT, "Laboratorio Hidalgo: "+ myActivity.getString(R.string.protocolo) + " " + numeroProtocoloConCeros);
				email.putExtra(android.content.Intent.EXTRA_TEXT, myActivity.getString(R.string.el_protocolo) + " " + numeroProtocolo + " " + myActivity.getString(R.string.esta_adjunto));

				// The message/rfc822 type makes the chooser offer email clients, and the PDF goes
				// as the EXTRA_STREAM attachment. The subject uses the zero-filled number and the
				// body the plain one.
				email.setType("message/rfc822");
				
				//Importante, adjunto el archivo
				Uri uri = Uri.fromFile(archivo);
				email.putExtra(Intent.EXTRA_STREAM, uri);

				try {
					myActivity.startActivity(Intent.createChooser(email, myActivity.getString(R.string.seleccione_cliente) + ":"));
				} catch (android.content.ActivityNotFoundException ex) {
					AlertDialog msgDialog = createAlertDialog("Error", myActivity.getString(R.string.error_cliente), "Ok");
					msgDialog.show();
				}
				break;
			case DESCARGAR_PDF:
				// The store is opened and closed around the single write of the chosen protocol.
				ProtocolosDataSource datasource = new ProtocolosDataSource(myActivity);
				datasource.open();
				datasource.insertarOActualizarProtocolo(protocoloElegido);
				datasource.close();
				AlertDialog msgDialog = createAlertDialog(myActivity.getString(R.string.atencion), myActivity.getString(R.string.el_protocolo) + " " + numeroProtocoloConCeros + " " + myActivity.getString(R.string.guardado_correctamente), "Ok");
				msgDialog.show();
			default:
				break;
			}
			break;
		case 1:
			// The caught exception's message is appended to the localized download error text.
			AlertDialog msgDialog = createAlertDialog("Error", myActivity.getString(R.string.error_descargando) + ": " + mError, "Ok");
			msgDialog.show();
			break;

		default:
			break;
		}
	}
	
	/**
	 * Desde Android Nougat se desactiva por reflexion el control de exposicion de Uri "file://",
	 * para pasar el pdf a otras aplicaciones.
	 */
	static void permitirUriDeArchivo() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			try {
				Method m = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
				m.invoke(null);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Builds the dialog but does not show it, so callers must call show(). The button dismisses
	 * this same dialog, which is why the reference is final.
	 */
	private AlertDialog createAlertDialog(String title, String msg, String buttonText) {
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(myActivity);
		final AlertDialog msgDialog = dialogBuilder.create();
		msgDialog.setTitle(title);
		msgDialog.setMessage(msg);
		msgDialog.setButton(buttonText, new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int which) {
		    	msgDialog.dismiss();
		    }
		});
		return msgDialog;
	}
}
