/*
 * A serializable holder for one measured determination (its code, name and unit), its list of
 * result points and the patient's clinical-record reference. The three-argument constructor leaves
 * listaResultados and historiaClinicaPaciente null until their setters run.
 */
package com.brabelia.dto;

import java.io.Serializable;
import java.util.List;

public class DtoGraficoDeterminacion implements Serializable {

	private String codigo;
	private String determinacion;
	private String unidad;
	private String historiaClinicaPaciente;
	/**
	 * Java serialization of this object with a non-null list succeeds only if the list and its
	 * DtoResultadoGrafico elements are serializable too.
	 */
	private List<DtoResultadoGrafico> listaResultados;

	public DtoGraficoDeterminacion() {
	}

	public DtoGraficoDeterminacion(String codigo, String determinacion, String unidad) {
		this.codigo = codigo;
		this.determinacion = determinacion;
		this.unidad = unidad;
	}

	public List<DtoResultadoGrafico> getListaResultados() {
		return listaResultados;
	}

	public void setListaResultados(List<DtoResultadoGrafico> listaResultados) {
		this.listaResultados = listaResultados;
	}

	public String getDeterminacion() {
		return determinacion;
	}

	public void setDeterminacion(String determinacion) {
		this.determinacion = determinacion;
	}

	public String getUnidad() {
		return unidad;
	}

	public void setUnidad(String unidad) {
		this.unidad = unidad;
	}

	public String getCodigo() {
		return codigo;
	}

	public void setCodigo(String codigo) {
		this.codigo = codigo;
	}

	public String getHistoriaClinicaPaciente() {
		return historiaClinicaPaciente;
	}

	public void setHistoriaClinicaPaciente(String historiaClinicaPaciente) {
		this.historiaClinicaPaciente = historiaClinicaPaciente;
	}

	/**
	 * Returns only the determination name, so any widget that renders items by toString, such as
	 * an ArrayAdapter, shows that name; it returns null if the name was never set.
	 */
	public String toString() {
		return this.determinacion;
	}

}
