/*
 * Downloads a file by GET from the URL given to execute and saves it in a fixed folder on external
 * storage. It then tries to open the file with an external PDF viewer, and falls back to a WebView
 * showing the remote URL through the Google Docs viewer when no app handles it. doInBackground
 * returns null for a non-200 status, 0 when the file is saved, and 1 on any exception with the
 * message kept in mError. onPostExecute switches on that code using archivo, mError and
 * urlArchivo, which the worker thread sets.
 */
package com.brabelia.tareas;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.webkit.WebView;
import android.widget.Toast;

import com.brabelia.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadIndicacionesTask extends
		AsyncTask<String, Void, Integer> {
	private static String LOG_TAG = DownloadIndicacionesTask.class
			.getSimpleName();

	protected ProgressDialog mWorkingDialog;
	protected String mFileName;
	protected File archivo;
	/**
	 * Holds the exception message for code 1; getMessage can be null, in which case the alert
	 * shows "null".
	 */
	protected String mError = "";
	private Activity myActivity;
	private String urlArchivo;

	public DownloadIndicacionesTask(Activity activity) {
		this.myActivity = activity;
	}

	@Override
	protected Integer doInBackground(String... urls) {
		// Kept so the fallback viewer can load the remote URL instead of the local file.
		urlArchivo = urls[0];
		return guardarEnMemoriaExterna(urlArchivo);
	}

	private Integer guardarEnMemoriaExterna(String urlBuscado) {
		try {
			
			URL url = new URL(urlBuscado);
			// The saved file name comes from the last path segment, so "/docs/a.pdf" gives
			// "a.pdf". A path of "/" splits to an empty array, and the index then throws, which is
			// caught and reported as code 1.
			String[] pathparts = url.getPath().split("\\/"); 
			String filename = (pathparts[pathparts.length-1].split("\\.",1))[0]; 

			HttpURLConnection urlConnection = (HttpURLConnection) url
					.openConnection();

			urlConnection.setRequestMethod("GET");

			// getResponseCode performs the request itself, so the later connect call adds nothing.
			// A non-200 status returns null, and onPostExecute then shows nothing.
			if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				Log.d(LOG_TAG, "http response code is "
						+ urlConnection.getResponseCode());
				return null;
			}

			// connect
			urlConnection.connect();

			// set the path where we want to save the file
			File dir = new File(Environment.getExternalStorageDirectory()
					.getPath() + "/Hidalgo");
			// The mkdirs result is not checked; if the folder is missing, opening the output
			// stream throws and the task reports code 1.
			dir.mkdirs();

			// create a new file, to save the downloaded file
			archivo = new File(dir, filename);

			FileOutputStream fileOutput = new FileOutputStream(archivo);
			mFileName = archivo.getAbsolutePath();

			// Stream used for reading the data from the internet
			InputStream inputStream = urlConnection.getInputStream();
			byte[] buffer = new byte[1024];
			int bufferLength = 0;
			// read the incoming bytes and write it to the file
			while ((bufferLength = inputStream.read(buffer)) > 0) {
				fileOutput.write(buffer, 0, bufferLength);
			}

			fileOutput.close();

		} catch (Exception e) {
			Log.e(LOG_TAG, "Error descargando: " + e.getMessage());
			mError = e.getMessage();
			// Any failure, such as a malformed URL, a connection error or a storage error, becomes
			// code 1.
			return 1;
		}

		return 0;
	}

	@Override
	protected void onPreExecute() {
		mWorkingDialog = ProgressDialog.show(this.myActivity, "",
				this.myActivity.getString(R.string.abriendo_archivo), true);

	}

	@Override
	protected void onPostExecute(final Integer result) {
		// Dismisses only a dialog that is still showing, then drops the reference.
		if (mWorkingDialog != null && mWorkingDialog.isShowing()) {
			mWorkingDialog.dismiss();
			mWorkingDialog = null;
		}

		// the server answered with a status other than OK
		if (result == null) {
			return;
		}

		switch (result) {
		case 0:
			Uri uri = Uri.fromFile(archivo);

			String mensaje = this.myActivity.getText(R.string.abriendo) + ": "
					+ uri.getPath();
			Log.i(LOG_TAG, mensaje);
			Toast.makeText(this.myActivity, mensaje, Toast.LENGTH_LONG).show();
			// startActivity throws ActivityNotFoundException when no app accepts application/pdf,
			// and that leads to the web fallback below.
			try {
				DownloadPDFTask.permitirUriDeArchivo();
				Intent intentUrl = new Intent(Intent.ACTION_VIEW);
				intentUrl.setDataAndType(uri, "application/pdf"); 
				// setFlags replaces any flags already on the intent with FLAG_ACTIVITY_CLEAR_TOP
				// alone.
				intentUrl.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				this.myActivity.startActivity(intentUrl);
			} catch (ActivityNotFoundException e) {
				// no hay acrobat u otro pdf reader, consultar página web de google docs
				Log.i(LOG_TAG, this.myActivity.getString(R.string.no_dispone_lector));
				Toast.makeText(this.myActivity, R.string.no_dispone_lector, Toast.LENGTH_LONG).show();
				
				WebView mWebView;
				mWebView = new WebView(this.myActivity);
				mWebView.getSettings().setJavaScriptEnabled(true);
				// The fallback uses the original remote URL, encoded as a query value, rather than
				// the saved file, and setContentView replaces the activity's whole layout with the
				// WebView.
				String link = "https://docs.google.com/gview?embedded=true&url="
						+ Uri.encode(urlArchivo);
				mWebView.loadUrl(link);
				this.myActivity.setContentView(mWebView);
			}
			break;
		// Shows the save error in an alert. The switch has no default, so any other code does
		// nothing.
		case 1:
			AlertDialog msgDialog = createAlertDialog("Error",
					this.myActivity.getText(R.string.error_saving) + ": "
							+ mError, "Ok");
			msgDialog.show();
		}
	}

	/**
	 * Returns a dialog that is built but not shown, whose single button only dismisses it; the
	 * caller must call show.
	 */
	private AlertDialog createAlertDialog(String title, String msg,
			String buttonText) {
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(
				this.myActivity);
		final AlertDialog msgDialog = dialogBuilder.create();
		msgDialog.setTitle(title);
		msgDialog.setIcon(R.drawable.icon);
		msgDialog.setMessage(msg);
		msgDialog.setButton(buttonText, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int idx) {
				msgDialog.dismiss();
			}
		});

		return msgDialog;
	}
}
