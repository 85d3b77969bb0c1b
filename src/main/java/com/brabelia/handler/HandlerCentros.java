package com.brabelia.handler;

import com.brabelia.dto.DtoCentro;

import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads the centres reply, &lt;centros type="array"&gt;: one DtoCentro per &lt;centro&gt; element,
 * each field from the child element of the same name (codigo, centro, direccion, latitud,
 * longitud). A field &lt;centro&gt; nested in the item is told apart by its depth.
 */
public class HandlerCentros extends DefaultHandler {

	private Vector<DtoCentro> centros = new Vector<DtoCentro>();
	private DtoCentro centro;
	private StringBuilder texto = new StringBuilder();
	private int nivel = 0;
	private int nivelCentro = -1;

	public Vector<DtoCentro> getDtoCentros() {
		return centros;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		nivel++;
		if (centro == null && "centro".equals(nombre(localName, qName))) {
			centro = new DtoCentro();
			nivelCentro = nivel;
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
		if (centro != null && nivel == nivelCentro) {
			centros.add(centro);
			centro = null;
		} else if (centro != null && nivel == nivelCentro + 1) {
			String campo = nombre(localName, qName);
			if (campo.equals("codigo")) {
				centro.setCodigo(Integer.valueOf(valor));
			} else if (campo.equals("centro")) {
				centro.setCentro(valor);
			} else if (campo.equals("direccion")) {
				centro.setDireccion(valor);
			} else if (campo.equals("latitud")) {
				centro.setLatitud(Double.parseDouble(valor));
			} else if (campo.equals("longitud")) {
				centro.setLongitud(Double.parseDouble(valor));
			}
		}
		texto.setLength(0);
		nivel--;
	}

	private static String nombre(String localName, String qName) {
		return (localName == null || localName.length() == 0) ? qName : localName;
	}
}
