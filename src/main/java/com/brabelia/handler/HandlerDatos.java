package com.brabelia.handler;

import com.brabelia.dto.DtoDatos;

/**
 * Reads the user's data reply, &lt;datos&gt;, into a DtoDatos: each field from the element of the
 * same name (nombre, email, habilitaEnvioMail, recibeNovedades, celular, habilitaEnvioSms).
 */
public class HandlerDatos extends HandlerBase {

	private DtoDatos datos = new DtoDatos();

	public DtoDatos getDtoDatos() {
		return datos;
	}

	@Override
	protected void fin(String campo, String valor, int nivel) {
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
	}
}
