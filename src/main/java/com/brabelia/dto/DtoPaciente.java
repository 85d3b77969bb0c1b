package com.brabelia.dto;

import java.io.Serializable;

/**
 * A patient of the logged-in doctor. toString gives the name, which the list shows and filters.
 */
public class DtoPaciente implements Serializable {

	private static final long serialVersionUID = 1L;

	private String historiaClinica;
	private String nombre;

	public String getHistoriaClinica() {
		return historiaClinica;
	}

	public void setHistoriaClinica(String historiaClinica) {
		this.historiaClinica = historiaClinica;
	}

	public String getNombre() {
		return nombre;
	}

	public void setNombre(String nombre) {
		this.nombre = nombre;
	}

	public String toString() {
		return this.nombre;
	}

}
