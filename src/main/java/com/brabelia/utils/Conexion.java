/*
 * Builds request parameters and endpoint URLs for a remote lab-results web service, then hands
 * each request to a task object or to the Ion HTTP library. Every endpoint URL comes from one base
 * address read from the weblab.url system property, so each instance's endpoints are fixed once it
 * is built. Most methods pack credentials and filters into a list of name-value pairs, pick an
 * endpoint and a user-type code, and start a task with that URL, passing the ProcesarDatos,
 * ProcesarTexto or ProcesarBlanqueo object they were given. The user-type code is "P" for patients
 * and otherwise comes from the caller. A few methods only return URLs for the caller to load, and
 * one posts terms acceptance and waits for the reply.
 */
package com.brabelia.utils;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.koushikdutta.async.future.Future;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.builder.Builders;
import com.brabelia.dto.DtoCentro;
import com.brabelia.dto.DtoGraficoDeterminacion;
import com.brabelia.tareas.ActualizarDatosTask;
import com.brabelia.tareas.ActualizarPasswordTask;
import com.brabelia.tareas.BlanqueoClaveTask;
import com.brabelia.tareas.GraficoResultadosDeterminacionTask;
import com.brabelia.tareas.GraficosDisponiblesTask;
import com.brabelia.tareas.LaboratoriosTask;
import com.brabelia.tareas.ObtenerDatosTask;
import com.brabelia.tareas.PacientesMedicoTask;
import com.brabelia.tareas.ProtocolosTask;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Holds the Android context that every task and Ion call needs; one instance can issue many
 * requests, each with its own fresh parameter list.
 */
public class Conexion {
	
	public static final String MAC_WIFI_SISTEMAS = "00:00:5E:00:53:00";
	public static final String LOG_TAG = "Conexion";
	/**
	 * Field initializers run in textual order, so this base must stay above the URLs built from
	 * it. Each endpoint is the base plus a page name, so any weblab.url override needs a trailing
	 * slash.
	 */
	private String PAGINA_WEBLAB = System.getProperty("weblab.url", "https://www.clinic-results.example/weblab/");
	private String centros_url = PAGINA_WEBLAB + "dispositivoMovilOrigenesXml.html";
	private String protocolo_url = PAGINA_WEBLAB + "descargarProtocoloMovil.html";
	private String listaprotocolos_url = PAGINA_WEBLAB + "dispositivoMovilProtocolosXml.html";
	private String datos_actualizar_url = PAGINA_WEBLAB + "dispositivoMovilDatosActualizarXml.html";
	private String blanqueo_clave_url = PAGINA_WEBLAB + "dispositivoMovilBlanqueoClaveXml.html";
	private String datos_url = PAGINA_WEBLAB + "dispositivoMovilDatosXml.html";
	private String listagraficos_url = PAGINA_WEBLAB + "dispositivoMovilGraficosDisponiblesPaciente.html";
	private String listapuntos_url = PAGINA_WEBLAB + "dispositivoMovilGraficosPuntosPaciente.html";
	/**
	 * The preparation and indications pages go through the parser endpoint with the page path
	 * already in the query string; their getters return them unchanged.
	 */
	private String preparacion_url = PAGINA_WEBLAB + "dispositivoMovilHtmlParser.html?url=pacientes/guia-pacientes/preparacion-extraccion-sangre/";
	private String indicaciones_url = PAGINA_WEBLAB + "dispositivoMovilHtmlParser.html?url=pacientes/guia-pacientes/indicaciones/";
	private String novedades_url = PAGINA_WEBLAB + "dispositivoMovilNovedades.html";
	private String emailSugerencia_url = PAGINA_WEBLAB + "dispositivoMovilConfig.html";
	private String imagenCentro_url = PAGINA_WEBLAB + "descargarFotoCentro.html";
	private String aceptarTerminos_url = PAGINA_WEBLAB + "dispositivoMovilAceptarTerminos.html";
	private String listapacientes_url = PAGINA_WEBLAB + "dispositivoMovilGraficosPacientes.html";
	/**
	 * Sent as the movil value in protocol download URLs.
	 */
	private static final String ANDROID = "android";
		
	protected Context mContext;
	Vector<DtoCentro> centros = new Vector<DtoCentro>();

	/**
	 * caller must be non-null, since getSystemService is called on it.
	 */
	public Conexion(Context caller)
	{
		mContext = caller;
		WifiManager wm = (WifiManager) caller.getSystemService(Context.WIFI_SERVICE);
	}

	/**
	 * Patient login: identifies by document type, user and password, with tipoUsuario fixed to "P"
	 * both in the parameters and in the task, and protocol version 2.
	 */
	public void obtenerProtocolosPaciente(ProcesarDatos caller, String tipoDoc, String usuario, String clave)
	{
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("tipoDoc",tipoDoc));
        params.add(new BasicNameValuePair("tipoUsuario", "P"));
		params.add(new BasicNameValuePair("usuario", usuario));
        params.add(new BasicNameValuePair("password", clave));
        params.add(new BasicNameValuePair("version", "2"));
        new ProtocolosTask(caller, mContext, params, "P").execute(listaprotocolos_url);
	}
	
	/**
	 * Doctor variant: identifies by registration type, number and province. The caller's
	 * tipoUsuario code goes both to the server and to the task.
	 */
	public void obtenerProtocolosMedico(ProcesarDatos caller, String tipoUsuario, String tipoMat, String numMat, String clave, String provincia)
	{
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("tipoMat", tipoMat));
        params.add(new BasicNameValuePair("tipoUsuario", tipoUsuario));
        params.add(new BasicNameValuePair("numMat", numMat));
        params.add(new BasicNameValuePair("password", clave));
        params.add(new BasicNameValuePair("provincia", provincia));
        params.add(new BasicNameValuePair("version", "2"));
        new ProtocolosTask(caller, mContext, params, tipoUsuario).execute(listaprotocolos_url);
	}

	public void getListaProtocolosMedicoPorFecha(ProcesarDatos caller, String tipoUsuario, String tipoMat, String numMat,
												 String clave, String provincia, String fechadesde, String fechahasta)
	{
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("tipoMat", tipoMat));
		params.add(new BasicNameValuePair("tipoUsuario", tipoUsuario));
		params.add(new BasicNameValuePair("numMat", numMat));
		params.add(new BasicNameValuePair("password", clave));
		params.add(new BasicNameValuePair("provincia", provincia));
		params.add(new BasicNameValuePair("version", "2"));
		// Null dates are left out rather than sent empty. With both null this sends the same
		// parameters as obtenerProtocolosMedico, but to the URL with limite=100 appended.
		if (fechadesde != null) {
			params.add(new BasicNameValuePair("fechaDesde", fechadesde));
		}
		if (fechahasta != null) {
			params.add(new BasicNameValuePair("fechaHasta", fechahasta));
		}
		// The cap travels in the URL query while the other values go in the list handed to the
		// task, giving the list URL followed by ?limite=100.
		new ProtocolosTask(caller, mContext, params, tipoUsuario).execute(listaprotocolos_url + "?limite=100");
	}

	public void getListaProtocolosPacientePorFecha(ProcesarDatos caller, String tipoDoc, String usuario, String clave,
												   String provincia, String fechadesde, String fechahasta)
	{
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("tipoDoc",tipoDoc));
		params.add(new BasicNameValuePair("tipoUsuario", "P"));
		params.add(new BasicNameValuePair("usuario", usuario));
		params.add(new BasicNameValuePair("password", clave));
		params.add(new BasicNameValuePair("provincia", provincia));
		params.add(new BasicNameValuePair("version", "2"));
		if (fechadesde != null) {
			params.add(new BasicNameValuePair("fechaDesde", fechadesde));
		}
		if (fechahasta != null) {
			params.add(new BasicNameValuePair("fechaHasta", fechahasta));
		}
		// Same 100-row cap in the URL as the doctor date query.
		new ProtocolosTask(caller, mContext, params, "P").execute(listaprotocolos_url + "?limite=100");
	}

	/**
	 * Looks up by origin and protocol number. Each Integer goes through String.valueOf, so 42
	 * becomes "42", and null ones are skipped. No limit is appended here.
	 */
	public void getListaProtocolosPacientePorProtocolo(ProcesarDatos caller, String tipoDoc, String usuario, String clave,
													   Integer origen, Integer protocolo)
	{
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("tipoDoc",tipoDoc));
		params.add(new BasicNameValuePair("tipoUsuario", "P"));
		params.add(new BasicNameValuePair("usuario", usuario));
		params.add(new BasicNameValuePair("password", clave));
		params.add(new BasicNameValuePair("version", "2"));
		if (origen != null) {
			params.add(new BasicNameValuePair("origen", String.valueOf(origen)));
		}
		if (protocolo != null) {
			params.add(new BasicNameValuePair("protocolo", String.valueOf(protocolo)));
		}
		new ProtocolosTask(caller, mContext, params, "P").execute(listaprotocolos_url);
	}

	public void getListaProtocolosMedicoPorProtocolo(ProcesarDatos caller, String tipoUsuario, String provincia,
													 String tipoMat, String numMat, String clave,
													 Integer origen, Integer protocolo)
	{
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("tipoMat", tipoMat));
		params.add(new BasicNameValuePair("tipoUsuario", tipoUsuario));
		params.add(new BasicNameValuePair("numMat", numMat));
		params.add(new BasicNameValuePair("password", clave));
		params.add(new BasicNameValuePair("provincia", provincia));
		params.add(new BasicNameValuePair("version", "2"));
		if (origen != null) {
			params.add(new BasicNameValuePair("origen", String.valueOf(origen)));
		}
		if (protocolo != null) {
			params.add(new BasicNameValuePair("protocolo", String.valueOf(protocolo)));
		}
		new ProtocolosTask(caller, mContext, params, tipoUsuario).execute(listaprotocolos_url);
	}

	/**
	 * A null paciente sends only the doctor credentials, with the 100-row cap still in the URL.
	 */
	public void getListaProtocolosMedicoPorPaciente(ProcesarDatos caller, String tipoUsuario, String provincia,
													String tipoMat, String numMat, String clave, String paciente)
	{
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("tipoMat", tipoMat));
		params.add(new BasicNameValuePair("tipoUsuario", tipoUsuario));
		params.add(new BasicNameValuePair("numMat", numMat));
		params.add(new BasicNameValuePair("password", clave));
		params.add(new BasicNameValuePair("provincia", provincia));
		params.add(new BasicNameValuePair("version", "2"));
		if (paciente != null) {
			params.add(new BasicNameValuePair("paciente", paciente));
		}
		new ProtocolosTask(caller, mContext, params, tipoUsuario).execute(listaprotocolos_url + "?limite=100");
	}

	public void obtenerListaCentros(ProcesarDatos caller)
	{
		// Takes no parameters; only the list URL is passed to the task.
		new LaboratoriosTask(caller, mContext).execute(new String[] {centros_url});
	}

	/**
	 * Builds a GET download URL rather than starting a task. Each value is URL-encoded as UTF-8
	 * and placed in a fixed order: origen 3, protocolo 1500 and nro_envio 1 give a query starting
	 * origen=3&protocolo=1500&nroEnvio=1. The key tipo takes tipoDoc_matricula and follows usuario
	 * in the query, although it comes before usuario in the argument list. origen, protocolo and
	 * nro_envio must be non-null because toString is called on them.
	 */
	public String getUrlProtocolo (Integer origen, Integer protocolo, Integer nro_envio, String rol, String tipoDoc_matricula, String usuario, String password) {

		String charset = "UTF-8";
		String query = "";
		try {
			query = String.format("origen=%s&protocolo=%s&nroEnvio=%s&rol=%s&usuario=%s&tipo=%s&password=%s&movil=%s",
					URLEncoder.encode(origen.toString(), charset),
					URLEncoder.encode(protocolo.toString(), charset),
					URLEncoder.encode(nro_envio.toString(), charset),
					URLEncoder.encode(rol, charset),
					URLEncoder.encode(usuario, charset),
					URLEncoder.encode(tipoDoc_matricula, charset),
					URLEncoder.encode(password, charset),
					URLEncoder.encode(ANDROID, charset)
					);

		} catch (UnsupportedEncodingException uee) {
			// If encoding fails, query stays empty and the returned URL is the download page
			// followed by a bare ?.
			Log.e(LOG_TAG, "Error al obtener URL de protocolos: "+uee);
		}
		return protocolo_url + "?" + query;
	}

	public String getUrlIndicaciones() {
		return indicaciones_url;
	}

	public String getUrlPreparacion() {
		return preparacion_url;
	}

	/**
	 * A null count returns the base news URL unchanged; a count of 5 gives the base followed by
	 * ?cantidad=5.
	 */
	public String getUrlNovedades(Integer cantidad_noticias) {

		String noticias = novedades_url;

		if(cantidad_noticias != null){

			String charset = "UTF-8";
			String query = "";
			try {
				query = String.format("cantidad=%s", URLEncoder.encode(cantidad_noticias.toString(), charset));
			} catch (UnsupportedEncodingException e) {
				Log.e(LOG_TAG, "Error al obtener URL de novedades: "+e);
				e.printStackTrace();
			}
			noticias = noticias + "?" + query;
		}
		return noticias;
	}

	public String getUrlImagenCentro() {
		return imagenCentro_url;
	}

	/**
	 * Returns at once. Ion later calls back on completion with either an exception or the response
	 * body as text.
	 */
	public void getEmailSugerencia(final ProcesarTexto caller) {

		// Execute the async download.
		Ion.with(mContext)
				.load("GET", emailSugerencia_url)
				.asString()
				.setCallback(new FutureCallback<String>() {
					@Override
					public void onCompleted(Exception e, String mail) {
						// On failure the caller gets the exception's localized message through
						// anular, and procesar is not called.
						if (e != null) {

							caller.anular(e.getLocalizedMessage());
							return;
						}
						// Surrounding whitespace, such as a trailing newline, is trimmed before
						// the address is handed on.
						String email = mail.trim();
						caller.procesar(email);
					}
				});


	}
    /**
     * The caller builds the parameter list; the patient type code is fixed to "P".
     */
    public void actualizarDatosPaciente(ProcesarDatos caller, ArrayList<NameValuePair> params)
    {
    	new ActualizarDatosTask(caller, mContext, params, "P").execute(datos_actualizar_url);
    }

	public void actualizarDatosMedico(ProcesarDatos caller, String tipoUsuario, ArrayList<NameValuePair> params)
	{
		new ActualizarDatosTask(caller, mContext, params, tipoUsuario).execute(datos_actualizar_url);
	}

	/**
	 * The type code is passed in, so one method serves both patients and doctors.
	 */
	public void obtenerDatos(ProcesarDatos caller, ArrayList<NameValuePair> params, String tipoUsuario)
	{
		new ObtenerDatosTask(caller, mContext, params, tipoUsuario).execute(datos_url);
	}

	/**
	 * Password changes post to the same endpoint as data updates; only the task class differs.
	 */
	public void actualizarPasswordPaciente(ProcesarDatos caller, ArrayList<NameValuePair> params)
	{
		new ActualizarPasswordTask(caller, mContext, params, "P").execute(datos_actualizar_url);
	}

	public void actualizarPasswordMedico(ProcesarDatos caller, String tipoUsuario,
			ArrayList<NameValuePair> params) {
		new ActualizarPasswordTask(caller, mContext, params, tipoUsuario).execute(datos_actualizar_url);
	}
	
	public void resetPasswordPaciente(ProcesarBlanqueo caller, ArrayList<NameValuePair> params)
	{
		new BlanqueoClaveTask(caller, mContext, params, "P").execute(blanqueo_clave_url);
	}

	/**
	 * Unlike the other doctor methods, this one fixes the type code to "M" rather than taking it
	 * from the caller.
	 */
	public void resetPasswordMedico(ProcesarBlanqueo caller, ArrayList<NameValuePair> params) {
		new BlanqueoClaveTask(caller, mContext, params, "M").execute(blanqueo_clave_url);
	}

	/**
	 * Sends the acceptance map as body parameters and waits for the reply, blocking the calling
	 * thread for up to 20000 ms. Any failure, including a timeout, is only logged, and the
	 * response text is dropped, so the method gives its caller no result either way.
	 */
	public void actualizarAceptoTerminos(Map<String,List<String>> aceptacion) {
		try {
			Builders.Any.U up = Ion.with(mContext)
					.load(aceptarTerminos_url)
					.setBodyParameters(aceptacion);
			Future<String> res = up.asString();
			res.get(20000, TimeUnit.MILLISECONDS);
		} catch (Exception e) {
			Log.e(LOG_TAG, "Error al actualizar terminos: "+e);
		}
	}

	/**
	 * Patient chart list. Unlike the doctor variant, this sends no version parameter.
	 */
	public void obtenerGraficosPaciente(ProcesarDatos caller, String tipo, String usuario, String password) {
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("tipoDoc", tipo));
		params.add(new BasicNameValuePair("tipoUsuario", "P"));
		params.add(new BasicNameValuePair("usuario", usuario));
		params.add(new BasicNameValuePair("password", password));
		new GraficosDisponiblesTask(caller, mContext, params).execute(listagraficos_url);
	}

	/**
	 * histClinica is sent along with the doctor's registration, password and province, plus
	 * version 2.
	 */
	public void obtenerGraficosPacienteMedico(ProcesarDatos caller, String tipoUsuario, String tipoMat, String numMat,
			String password, String histClinica, String provincia) {
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("tipoMat", tipoMat));
		params.add(new BasicNameValuePair("tipoUsuario", tipoUsuario));
        params.add(new BasicNameValuePair("numMat", numMat));
        params.add(new BasicNameValuePair("histClinica", histClinica));        
		params.add(new BasicNameValuePair("password", password));
		params.add(new BasicNameValuePair("provincia", provincia));
		params.add(new BasicNameValuePair("version", "2"));
		new GraficosDisponiblesTask(caller, mContext, params).execute(listagraficos_url);
	}

	/**
	 * Lists a doctor's patients; the tipo argument is sent under the key tipoMat.
	 */
	public void obtenerPacientesMedico(ProcesarDatos caller, String tipo, String tipoUsuario, String numMat, String clave, String provincia) {
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("tipoMat", tipo));
		params.add(new BasicNameValuePair("tipoUsuario", tipoUsuario));
		params.add(new BasicNameValuePair("numMat", numMat));
		params.add(new BasicNameValuePair("password", clave));
		params.add(new BasicNameValuePair("provincia", provincia));
		params.add(new BasicNameValuePair("version", "2"));
		new PacientesMedicoTask(caller, mContext, params).execute(listapacientes_url);
	}

	/**
	 * Picks identity fields by tipoUsuario, ignoring case. "P" sends usuario as usuario and
	 * tipoMat as tipoDoc. "M" or "MO" sends usuario as numMat, plus tipoMat, histClinica and
	 * provincia. Any other code sends only tipoUsuario, password and codigo. tipoUsuario must be
	 * non-null, since equalsIgnoreCase is called on it.
	 */
	public void obtenerGraficoResultados(ProcesarDatos caller, DtoGraficoDeterminacion dtoGraficoDeterminacion,
			String tipoUsuario, String tipoMat, String usuario, String password, String numHClinica, String provincia) {
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("tipoUsuario", tipoUsuario));
		if (tipoUsuario.equalsIgnoreCase("P")) {
			params.add(new BasicNameValuePair("usuario", usuario));
			params.add(new BasicNameValuePair("tipoDoc", tipoMat));
		} else if (tipoUsuario.equalsIgnoreCase("M") || tipoUsuario.equalsIgnoreCase("MO")) {
			params.add(new BasicNameValuePair("numMat", usuario));
			params.add(new BasicNameValuePair("tipoMat", tipoMat));
			params.add(new BasicNameValuePair("histClinica", numHClinica));
			params.add(new BasicNameValuePair("provincia", provincia));
		}
		params.add(new BasicNameValuePair("password", password));
		// codigo comes from the chart descriptor, so dtoGraficoDeterminacion must be non-null.
		params.add(new BasicNameValuePair("codigo", dtoGraficoDeterminacion.getCodigo()));
		new GraficoResultadosDeterminacionTask(caller, mContext, params).execute(listapuntos_url);
	}	
}
