/*
 * Collects chart descriptions while SAX runs. inicio starts an item at each grafico element, and
 * fin fills its fields from the named child elements. When grafico closes, fin appends the item to
 * the list that getDtograficos returns.
 */
package com.brabelia.handler;

import com.brabelia.dto.DtoGraficoDeterminacion;

import java.util.Vector;

/**
 * Reads the available charts reply, &lt;graficos type="array"&gt;: one DtoGraficoDeterminacion per
 * &lt;grafico&gt; element, with its codigo, determinacion, unidad and historiaClinicaPaciente.
 */
public class HandlerGraficos extends HandlerBase {

	private Vector<DtoGraficoDeterminacion> graficos = new Vector<DtoGraficoDeterminacion>();
	private DtoGraficoDeterminacion grafico;

	public Vector<DtoGraficoDeterminacion> getDtograficos() {
		return graficos;
	}

	@Override
	protected void inicio(String campo, int nivel) {
		if (campo.equals("grafico")) {
			grafico = new DtoGraficoDeterminacion();
		}
	}

	@Override
	protected void fin(String campo, String valor, int nivel) {
		// Field elements outside an open grafico are ignored, and an empty field is stored as an
		// empty string.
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
	}
}
