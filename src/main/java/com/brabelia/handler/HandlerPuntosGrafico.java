package com.brabelia.handler;

import com.brabelia.dto.DtoResultadoGrafico;
import com.brabelia.utils.DateUtils;

import java.util.Vector;

/**
 * Reads the results of one determination, &lt;grafico type="array"&gt;: one DtoResultadoGrafico per
 * &lt;punto&gt; element, with its &lt;fechaResultado&gt; (yyyy-MM-dd) and &lt;resultado&gt; (a
 * number with a decimal point).
 */
public class HandlerPuntosGrafico extends HandlerBase {

	private Vector<DtoResultadoGrafico> puntos = new Vector<DtoResultadoGrafico>();
	private DtoResultadoGrafico punto;

	public Vector<DtoResultadoGrafico> getPuntos() {
		return puntos;
	}

	@Override
	protected void inicio(String campo, int nivel) {
		if (campo.equals("punto")) {
			punto = new DtoResultadoGrafico();
		}
	}

	@Override
	protected void fin(String campo, String valor, int nivel) {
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
	}
}
