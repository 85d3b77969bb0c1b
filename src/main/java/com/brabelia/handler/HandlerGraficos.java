package com.brabelia.handler;

import com.brabelia.dto.DtoGraficoDeterminacion;

import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads the available charts reply, &lt;graficos type="array"&gt;: one DtoGraficoDeterminacion per
 * &lt;grafico&gt; element, with its codigo, determinacion, unidad and historiaClinicaPaciente.
 */
public class HandlerGraficos extends DefaultHandler {

	private Vector<DtoGraficoDeterminacion> graficos = new Vector<DtoGraficoDeterminacion>();
	private DtoGraficoDeterminacion grafico;
	private StringBuilder texto = new StringBuilder();

	public Vector<DtoGraficoDeterminacion> getDtograficos() {
		return graficos;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		if (nombre(localName, qName).equals("grafico")) {
			grafico = new DtoGraficoDeterminacion();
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
		if (grafico != null) {
			if (campo.equals("grafico")) {
				graficos.add(grafico);
				grafico = null;
			} else if (campo.equals("codigo")) {
				grafico.setCodigo(valor);
			} else if (campo.equals("determinacion")) {
				grafico.setDeterminacion(valor);
			} else if (campo.equals("unidad")) {
				grafico.setUnidad(valor);
			} else if (campo.equals("historiaClinicaPaciente")) {
				grafico.setHistoriaClinicaPaciente(valor);
			}
		}
		texto.setLength(0);
	}

	private static String nombre(String localName, String qName) {
		return (localName == null || localName.length() == 0) ? qName : localName;
	}
}
