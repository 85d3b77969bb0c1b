package com.brabelia.handler;

import com.brabelia.dto.DtoProtocolo;

import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads the protocols reply, &lt;protocolos type="array"&gt;: one DtoProtocolo per &lt;protocolo&gt;
 * element, each field from the child element of the same name (origen, protocolo, nroEnvio,
 * fechaProtocolo, fechaEntrega, paciente, medico, disponible). A field &lt;protocolo&gt; nested in
 * the item is told apart by its depth.
 */
public class HandlerProtocolos extends DefaultHandler {

	private Vector<DtoProtocolo> protocolos = new Vector<DtoProtocolo>();
	private DtoProtocolo protocolo;
	private StringBuilder texto = new StringBuilder();
	private int nivel = 0;
	private int nivelProtocolo = -1;

	public Vector<DtoProtocolo> getDtoProtocolos() {
		return protocolos;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		nivel++;
		if (protocolo == null && "protocolo".equals(nombre(localName, qName))) {
			protocolo = new DtoProtocolo();
			nivelProtocolo = nivel;
		}
		texto.setLength(0);
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		texto.append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		String valor = texto.toString().trim();
		if (protocolo != null && nivel == nivelProtocolo) {
			protocolos.add(protocolo);
			protocolo = null;
		} else if (protocolo != null && nivel == nivelProtocolo + 1) {
			String campo = nombre(localName, qName);
			if (campo.equals("origen")) {
				protocolo.setOrigen(entero(valor));
			} else if (campo.equals("protocolo")) {
				protocolo.setProtocolo(entero(valor));
			} else if (campo.equals("nroEnvio")) {
				protocolo.setNroEnvio(entero(valor));
			} else if (campo.equals("fechaProtocolo")) {
				protocolo.setFechaProtocolo(valor);
			} else if (campo.equals("fechaEntrega")) {
				protocolo.setFechaEntrega(valor);
			} else if (campo.equals("paciente")) {
				protocolo.setPaciente(valor);
			} else if (campo.equals("medico")) {
				protocolo.setMedico(valor);
			} else if (campo.equals("disponible")) {
				protocolo.setDisponible(valor.equalsIgnoreCase("SI"));
			}
		}
		texto.setLength(0);
		nivel--;
	}

	private static Integer entero(String valor) {
		return valor.length() == 0 ? null : Integer.valueOf(valor);
	}

	private static String nombre(String localName, String qName) {
		return (localName == null || localName.length() == 0) ? qName : localName;
	}
}
