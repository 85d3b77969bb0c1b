package com.brabelia.handler;

import com.brabelia.dto.DtoProtocolo;

import java.util.Vector;

/**
 * Reads the protocols reply, &lt;protocolos type="array"&gt;: one DtoProtocolo per &lt;protocolo&gt;
 * element, each field from the child element of the same name (origen, protocolo, nroEnvio,
 * fechaProtocolo, fechaEntrega, paciente, medico, disponible). A field &lt;protocolo&gt; nested in
 * the item is told apart by its depth.
 */
public class HandlerProtocolos extends HandlerBase {

	private Vector<DtoProtocolo> protocolos = new Vector<DtoProtocolo>();
	private DtoProtocolo protocolo;
	private int nivelProtocolo = -1;

	public Vector<DtoProtocolo> getDtoProtocolos() {
		return protocolos;
	}

	@Override
	protected void inicio(String campo, int nivel) {
		if (protocolo == null && campo.equals("protocolo")) {
			protocolo = new DtoProtocolo();
			nivelProtocolo = nivel;
		}
	}

	@Override
	protected void fin(String campo, String valor, int nivel) {
		if (protocolo != null && nivel == nivelProtocolo) {
			protocolos.add(protocolo);
			protocolo = null;
		} else if (protocolo != null && nivel == nivelProtocolo + 1) {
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
	}

	private static Integer entero(String valor) {
		return valor.length() == 0 ? null : Integer.valueOf(valor);
	}
}
