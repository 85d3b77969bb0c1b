/*
 * Posts optional form parameters to a URL in the background, reads the XML reply into chart points
 * and hands them to a ProcesarDatos callback on the UI thread. doInBackground picks the parser by
 * searching the raw text for marker tags and returns either a list or null. Null makes
 * onPostExecute report mensajeError through a toast and anular instead of calling procesar. A
 * progress dialog stays open from onPreExecute to onPostExecute.
 */
package com.brabelia.tareas;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.util.Xml;
import android.widget.Toast;

import com.brabelia.R;
import com.brabelia.dto.DtoResultadoGrafico;
import com.brabelia.handler.HandlerErrores;
import com.brabelia.handler.HandlerPuntosGrafico;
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

public class GraficoResultadosDeterminacionTask extends AsyncTask<String, Float, Vector<DtoResultadoGrafico>> {
	//Nombre para grabar mensajes del sistema.
	private static String LOG_TAG = GraficoResultadosDeterminacionTask.class.getSimpleName();
	protected Context mContext;
	private ProgressDialog dialog;
	private String mensajeError = "";
	//Los Parametros se usan para enviar filtros.
	private ArrayList<NameValuePair> mParametros;
	private ProcesarDatos actividadProcesadora;

	public GraficoResultadosDeterminacionTask(ProcesarDatos actividad, Context caller, ArrayList<NameValuePair> parametros) {
		actividadProcesadora = actividad;
		mContext = caller;
		mParametros = parametros;
	}

	@Override
	protected void onPreExecute() {
		dialog = ProgressDialog.show(mContext, "", mContext.getString(R.string.dialogo_obteniendo_grafico), true);
	}

	@Override
	protected Vector<DtoResultadoGrafico> doInBackground(String... urls) {
		Vector<DtoResultadoGrafico> puntos = new Vector<DtoResultadoGrafico>();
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

			// mParametros must not be null: a null list throws here and ends in the general catch.
			// With an empty list the POST is sent without a body.
			if (!mParametros.isEmpty()) {
				request.setEntity(new UrlEncodedFormEntity(mParametros, "UTF-8"));
			}
			httpResponse = client.execute(request);
			respEntity = httpResponse.getEntity();

			inputStream = respEntity.getContent();

			// The whole reply is read into memory so it can be searched for markers before
			// parsing.
			String xmlResponse = inputStreamToString(inputStream);

			HandlerErrores myHandlerError = new HandlerErrores();
			HandlerPuntosGrafico myHandlerPuntos = new HandlerPuntosGrafico();

			// Analisar con cual hay que trabajar
			if (xmlResponse.contains("<grafico type=\"array\">") ||
					xmlResponse.contains("<graficos type=\"array\">")) {
				xr.setContentHandler(myHandlerPuntos);
				Xml.parse(xmlResponse, myHandlerPuntos);
				puntos = myHandlerPuntos.getPuntos();

			} else {
				if (xmlResponse.contains("<error>")) {
					xr.setContentHandler(myHandlerError);
					Xml.parse(xmlResponse, myHandlerError);
					// Each error is appended after a newline and the result becomes null; if the
					// handler collects no strings, the empty vector is returned instead.
					for (String error : myHandlerError.getStrings()) {
						Log.e(LOG_TAG, "Respuesta de Error obteniendo puntos: " + error);
						mensajeError += "\n" + error;
						puntos = null;
					}
				}
			}

		} catch (IOException e) {
			mensajeError = mContext.getString(R.string.error_conectando_grafico_resultados) + ": " + e.getMessage();
			Log.e(LOG_TAG, mensajeError, e);
			return null;
		} catch (SAXException e) {
			mensajeError = mContext.getString(R.string.error_parseando_grafico_resultados) + ": " + e.getMessage();
			Log.e(LOG_TAG, mensajeError, e);
			return null;
		} catch (Exception e) {
			e.printStackTrace();
			mensajeError = mContext.getString(R.string.error_general_grafico_resultados) + ": " + e.getMessage();
			Log.e(LOG_TAG, mensajeError, e);
			return null;
		}
		return puntos;
	}


	/**
	 * Decodes with the platform default charset and rebuilds the text line by line, so every line,
	 * the last included, ends in "\n", and "\r\n" breaks become "\n".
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
		// A fraction from 0 to 1 becomes a percentage: 0.374 gives round(37.4) = 37.
		final int p = Math.round(100 * valores[0]);
		dialog.setProgress(p);
	}

	@Override
	protected void onPostExecute(Vector<DtoResultadoGrafico> resultadosLeidos) {
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
		if (resultadosLeidos != null) {
			// procesar is called with a Vector<Object>, and Java generics do not let a
			// Vector<DtoResultadoGrafico> stand in for one, hence the copy.
			Vector<Object> salida = new Vector<>();
			for (DtoResultadoGrafico dto : resultadosLeidos) {
				salida.add(dto);
			}
			actividadProcesadora.procesar(salida);

		} else {
			Toast.makeText(mContext, mensajeError, Toast.LENGTH_LONG).show();
			actividadProcesadora.anular(mensajeError);
		}
	}


}
