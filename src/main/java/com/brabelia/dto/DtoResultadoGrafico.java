package com.brabelia.dto;

import java.io.Serializable;
import java.util.Date;

/**
 * One point of a determination's chart: the date of the result and its value.
 */
public class DtoResultadoGrafico implements Serializable {

	private static final long serialVersionUID = 1L;

	private Date fechaResultado;
	private float resultado;

	public Date getFechaResultado() {
		return fechaResultado;
	}

	public void setFechaResultado(Date fechaResultado) {
		this.fechaResultado = fechaResultado;
	}

	public float getResultado() {
		return resultado;
	}

	public void setResultado(float resultado) {
		this.resultado = resultado;
	}

}
