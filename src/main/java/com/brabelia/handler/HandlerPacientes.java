package com.brabelia.handler;

import com.brabelia.dto.DtoPaciente;

import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads the doctor's patients reply, &lt;pacientes type="array"&gt;: one DtoPaciente per
 * &lt;paciente&gt; element, with its historiaClinica and nombre.
 */
public class HandlerPacientes extends DefaultHandler {

	private Vector<DtoPaciente> pacientes = new Vector<DtoPaciente>();
	private DtoPaciente paciente;
	private StringBuilder texto = new StringBuilder();

	public Vector<DtoPaciente> getPacientes() {
		return pacientes;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		if (nombre(localName, qName).equals("paciente")) {
			paciente = new DtoPaciente();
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
		if (paciente != null) {
			if (campo.equals("paciente")) {
				pacientes.add(paciente);
				paciente = null;
			} else if (campo.equals("historiaClinica")) {
				paciente.setHistoriaClinica(valor);
			} else if (campo.equals("nombre")) {
				paciente.setNombre(valor);
			}
		}
		texto.setLength(0);
	}

	private static String nombre(String localName, String qName) {
		return (localName == null || localName.length() == 0) ? qName : localName;
	}
}
