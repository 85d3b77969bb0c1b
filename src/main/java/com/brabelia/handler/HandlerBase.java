package com.brabelia.handler;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX plumbing shared by the reply handlers: it collects each element's text and hands the
 * element's name (localName, or qName where the parser gives none) and depth (the root is 1) to
 * inicio and fin.
 */
public abstract class HandlerBase extends DefaultHandler {

	private StringBuilder texto = new StringBuilder();
	private int nivel = 0;

	/** An element starts. */
	protected void inicio(String campo, int nivel) {
	}

	/** An element ends, with its trimmed text. */
	protected abstract void fin(String campo, String valor, int nivel);

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		nivel++;
		inicio(nombre(localName, qName), nivel);
		texto.setLength(0);
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		texto.append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		fin(nombre(localName, qName), texto.toString().trim(), nivel);
		texto.setLength(0);
		nivel--;
	}

	private static String nombre(String localName, String qName) {
		return (localName == null || localName.length() == 0) ? qName : localName;
	}
}
