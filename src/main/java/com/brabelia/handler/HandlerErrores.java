package com.brabelia.handler;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads an error reply: the text of every &lt;error&gt; element, in order (for example
 * ERROR_CLAVE_INCORRECTA).
 */
public class HandlerErrores extends DefaultHandler {

	private List<String> errores = new ArrayList<String>();
	private StringBuilder texto = new StringBuilder();

	public List<String> getStrings() {
		return errores;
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
		String nombre = (localName == null || localName.length() == 0) ? qName : localName;
		if (nombre.equals("error")) {
			errores.add(texto.toString().trim());
		}
		texto.setLength(0);
	}
}
