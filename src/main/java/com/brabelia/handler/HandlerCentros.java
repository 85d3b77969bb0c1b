package com.brabelia.handler;

import com.brabelia.dto.DtoCentro;

import java.util.Vector;

/**
 * Reads the centres reply, &lt;centros type="array"&gt;: one DtoCentro per &lt;centro&gt; element,
 * each field from the child element of the same name (codigo, centro, direccion, latitud,
 * longitud). A field &lt;centro&gt; nested in the item is told apart by its depth.
 */
public class HandlerCentros extends HandlerBase {

	private Vector<DtoCentro> centros = new Vector<DtoCentro>();
	private DtoCentro centro;
	private int nivelCentro = -1;

	public Vector<DtoCentro> getDtoCentros() {
		return centros;
	}

	@Override
	protected void inicio(String campo, int nivel) {
		if (centro == null && campo.equals("centro")) {
			centro = new DtoCentro();
			nivelCentro = nivel;
		}
	}

	@Override
	protected void fin(String campo, String valor, int nivel) {
		if (centro != null && nivel == nivelCentro) {
			centros.add(centro);
			centro = null;
		} else if (centro != null && nivel == nivelCentro + 1) {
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
	}
}
