package com.brabelia.handler;

import com.brabelia.dto.DtoBlanqueo;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads a password reset reply: one DtoBlanqueo per &lt;success&gt; element, with its &lt;email&gt;
 * and &lt;telefono&gt;. A missing or empty one stays null.
 */
public class HandlerBlanqueo extends DefaultHandler {

	private List<DtoBlanqueo> blanqueos = new ArrayList<DtoBlanqueo>();
	private DtoBlanqueo blanqueo;
	private StringBuilder texto = new StringBuilder();

	public List<DtoBlanqueo> getBlanqueos() {
		return blanqueos;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		if (nombre(localName, qName).equals("success")) {
			blanqueo = new DtoBlanqueo();
		}
		texto.setLength(0);
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		texto.append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		String campo = nombre(localName, qName);
		String valor = texto.toString().trim();
		if (blanqueo != null) {
			if (campo.equals("success")) {
				blanqueos.add(blanqueo);
				blanqueo = null;
			} else if (campo.equals("email") && valor.length() > 0) {
				blanqueo.setEmail(valor);
			} else if (campo.equals("telefono") && valor.length() > 0) {
				blanqueo.setTelefono(valor);
			}
		}
		texto.setLength(0);
	}

	private static String nombre(String localName, String qName) {
		return (localName == null || localName.length() == 0) ? qName : localName;
	}
}
