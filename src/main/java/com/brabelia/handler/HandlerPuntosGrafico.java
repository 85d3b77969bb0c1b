package com.brabelia.handler;

import com.brabelia.dto.DtoResultadoGrafico;
import com.brabelia.utils.DateUtils;

import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads the results of one determination, &lt;grafico type="array"&gt;: one DtoResultadoGrafico per
 * &lt;punto&gt; element, with its &lt;fechaResultado&gt; (yyyy-MM-dd) and &lt;resultado&gt; (a
 * number with a decimal point).
 */
public class HandlerPuntosGrafico extends DefaultHandler {

	private Vector<DtoResultadoGrafico> puntos = new Vector<DtoResultadoGrafico>();
	private DtoResultadoGrafico punto;
	private StringBuilder texto = new StringBuilder();

	public Vector<DtoResultadoGrafico> getPuntos() {
		return puntos;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		if (nombre(localName, qName).equals("punto")) {
			punto = new DtoResultadoGrafico();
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
		if (punto != null) {
			if (campo.equals("punto")) {
				puntos.add(punto);
				punto = null;
			} else if (campo.equals("fechaResultado")) {
				punto.setFechaResultado(DateUtils.getDateFromString(valor));
			} else if (campo.equals("resultado")) {
				punto.setResultado(Float.parseFloat(valor));
			}
		}
		texto.setLength(0);
	}

	private static String nombre(String localName, String qName) {
		return (localName == null || localName.length() == 0) ? qName : localName;
	}
}
