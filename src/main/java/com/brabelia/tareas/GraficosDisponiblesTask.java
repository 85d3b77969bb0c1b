/*
 * Posts optional filter parameters to a URL in the background, parses the XML reply into the list
 * of charts available for determinations, and passes that list to a ProcesarDatos callback on the
 * UI thread. doInBackground chooses a parser by looking for marker tags in the raw text and
 * returns a list or null. A null result makes onPostExecute show mensajeError and call anular
 * instead of procesar. A progress dialog covers the whole request.
 */
package com.brabelia.tareas;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.util.Xml;
import android.widget.Toast;

import com.brabelia.R;
import com.brabelia.dto.DtoGraficoDeterminacion;
import com.brabelia.handler.HandlerErrores;
import com.brabelia.handler.HandlerGraficos;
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

public class GraficosDisponiblesTask extends AsyncTask<String, Float, Vector<DtoGraficoDeterminacion>> {
	//Nombre para grabar mensajes del sistema.
	private static String LOG_TAG = GraficosDisponiblesTask.class.getSimpleName();
	protected Context mContext;
	private ProgressDialog dialog;
	private String mensajeError = "";
	//Los Parametros se usan para enviar filtros.
	private ArrayList<NameValuePair> mParametros;
	private ProcesarDatos actividadProcesadora;

	public GraficosDisponiblesTask(ProcesarDatos actividad, Context caller, ArrayList<NameValuePair> parametros) {
		actividadProcesadora = actividad;
		mContext = caller;
		mParametros = parametros;
	}

	@Override
	protected void onPreExecute() {
		dialog = ProgressDialog.show(mContext, "", mContext.getString(R.string.dialogo_obteniendo_graficos_disponibles), true);
	}

	@Override
	protected Vector<DtoGraficoDeterminacion> doInBackground(String... urls) {
		Vector<DtoGraficoDeterminacion> determinaciones = new Vector<DtoGraficoDeterminacion>();
		XMLReader xr;
		SAXParserFactory spf;
		HttpResponse httpResponse;
		HttpClient client;
		HttpEntity respEntity;
		InputStream inputStream;
		HttpPost request;

		try {
			spf = SAXParserFactory.newInstance();
			client = new DefaultHttpClient();
			xr = spf.newSAXParser().getXMLReader();
			request = new HttpPost(urls[0]);

			// A null mParametros throws here and is reported through the general catch; an empty
			// list sends the POST without a body.
			if (!mParametros.isEmpty()) {
				request.setEntity(new UrlEncodedFormEntity(mParametros, "UTF-8"));
			}
			httpResponse = client.execute(request);
			respEntity = httpResponse.getEntity();

			inputStream = respEntity.getContent();

			// The reply is held as a string so marker tags can be checked before choosing a
			// handler.
			String xmlResponse = inputStreamToString(inputStream);

			HandlerErrores myHandlerError = new HandlerErrores();
			HandlerGraficos myHandlerDeterminaciones = new HandlerGraficos();

			// Analisar con cual hay que trabajar
			if (xmlResponse.contains("<grafico>")) {
				xr.setContentHandler(myHandlerDeterminaciones);
				Xml.parse(xmlResponse, myHandlerDeterminaciones);
				determinaciones = myHandlerDeterminaciones.getDtograficos();

			} else {
				if (xmlResponse.contains("<error>")) {
					xr.setContentHandler(myHandlerError);
					Xml.parse(xmlResponse, myHandlerError);
					// Each error is added on a new line and nulls the result; an error reply that
					// yields no strings still returns the empty vector.
					for (String error : myHandlerError.getStrings()) {
						Log.e(LOG_TAG, "Respuesta de Error obteniendo datos: " + error);
						mensajeError += "\n" + error;
						determinaciones = null;
					}
				}
			}

		} catch (IOException e) {
			mensajeError = mContext.getString(R.string.error_conectando_grafico_disponibles) + ": " + e.getMessage();
			Log.e(LOG_TAG, mensajeError, e);
			return null;
		} catch (SAXException e) {
			mensajeError = mContext.getString(R.string.error_parseando_grafico_disponibles) + ": " + e.getMessage();
			Log.e(LOG_TAG, mensajeError, e);
			return null;
		} catch (Exception e) {
			e.printStackTrace();
			mensajeError = mContext.getString(R.string.error_general_grafico_disponibles) + ": " + e.getMessage();
			Log.e(LOG_TAG, mensajeError, e);
			return null;
		}
		return determinaciones;
	}


	/**
	 * Reads with the platform default charset and ends every line, the last included, with "\n",
	 * so "\r\n" breaks are normalised.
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
		// Scales a 0 to 1 fraction to a percentage: 0.5 gives 50.
		final int p = Math.round(100 * valores[0]);
		dialog.setProgress(p);
	}

	@Override
	protected void onPostExecute(Vector<DtoGraficoDeterminacion> graficosDisponibles) {
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
		if (graficosDisponibles != null) {
			// The items are copied because procesar takes a Vector<Object>, and a
			// Vector<DtoGraficoDeterminacion> cannot be passed as one in Java generics.
			Vector<Object> salida = new Vector<>();
			for (DtoGraficoDeterminacion dto : graficosDisponibles) {
				salida.add(dto);
			}
			actividadProcesadora.procesar(salida);

		} else {
			Toast.makeText(mContext, mensajeError, Toast.LENGTH_LONG).show();
			actividadProcesadora.anular(mensajeError);
		}
	}


}
