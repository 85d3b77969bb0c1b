package com.brabelia.dto;

import java.io.Serializable;

/**
 * A centre of the laboratory. distancia, in metres from the device, is set by the list before
 * sorting; latitud and longitud come from the server.
 */
public class DtoCentro implements Serializable {

	private static final long serialVersionUID = 1L;

	private Integer codigo;
	private String centro;
	private String direccion;
	private double latitud;
	private double longitud;
	private double distancia;

	public Integer getCodigo() {
		return codigo;
	}

	public void setCodigo(Integer codigo) {
		this.codigo = codigo;
	}

	public String getCentro() {
		return centro;
	}

	public void setCentro(String centro) {
		this.centro = centro;
	}

	public String getDireccion() {
		return direccion;
	}

	public void setDireccion(String direccion) {
		this.direccion = direccion;
	}

	public double getLatitud() {
		return latitud;
	}

	public void setLatitud(double latitud) {
		this.latitud = latitud;
	}

	public double getLongitud() {
		return longitud;
	}

	public void setLongitud(double longitud) {
		this.longitud = longitud;
	}

	public double getDistancia() {
		return distancia;
	}

	public void setDistancia(double distancia) {
		this.distancia = distancia;
	}

}
