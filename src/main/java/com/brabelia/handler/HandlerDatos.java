package com.brabelia.handler;

import com.brabelia.dto.DtoDatos;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads the user's data reply, &lt;datos&gt;, into a DtoDatos: each field from the element of the
 * same name (nombre, email, habilitaEnvioMail, recibeNovedades, celular, habilitaEnvioSms).
 */
public class HandlerDatos extends DefaultHandler {

	private DtoDatos datos = new DtoDatos();
	private StringBuilder texto = new StringBuilder();

	public DtoDatos getDtoDatos() {
		return datos;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		texto.setLength(0);
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		texto.append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		String campo = (localName == null || localName.length() == 0) ? qName : localName;
		String valor = texto.toString().trim();
		if (campo.equals("nombre")) {
			datos.setNombre(valor);
		} else if (campo.equals("email")) {
			datos.setEmail(valor);
		} else if (campo.equals("habilitaEnvioMail")) {
			datos.setHabilitaEnvioMail(valor);
		} else if (campo.equals("recibeNovedades")) {
			datos.setRecibeNovedades(valor);
		} else if (campo.equals("celular")) {
			datos.setCelular(valor);
		} else if (campo.equals("habilitaEnvioSms")) {
			datos.setHabilitaEnvioSms(valor);
		}
		texto.setLength(0);
	}
}
