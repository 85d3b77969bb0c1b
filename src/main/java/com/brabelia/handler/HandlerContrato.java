package com.brabelia.handler;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads the terms of use from a protocols reply whose terms are not accepted: the text of its
 * &lt;terminos&gt; element, HTML that the app shows with Html.fromHtml.
 */
public class HandlerContrato extends DefaultHandler {

	private String terminos = "";
	private StringBuilder texto = new StringBuilder();

	public String getStrings() {
		return terminos;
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
		if (nombre.equals("terminos")) {
			terminos = texto.toString().trim();
		}
		texto.setLength(0);
	}
}
