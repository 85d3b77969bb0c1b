/*
 * A plain mutable holder for one user's name, contact details, notification choices and password,
 * all kept as strings. The fields are public, so the getters and setters are one way to reach
 * them, not the only way.
 */
package com.brabelia.dto;

public class DtoDatos {

	public String tipoUsuario;
	public String nombre;
	public String email;
	/**
	 * The flags habilitaEnvioMail, recibeNovedades and habilitaEnvioSms are strings, not booleans,
	 * so callers must agree on their text values; nothing here checks or converts them.
	 */
	public String habilitaEnvioMail;
	public String recibeNovedades;
	public String celular;
	public String habilitaEnvioSms;
	/**
	 * Kept as given in a public field; no accessor transforms it.
	 */
	public String clave;

	public String getTipoUsuario() {
		return tipoUsuario;
	}

	public String getNombre() {
		return nombre;
	}

	public String getEmail() {
		return email;
	}

	public String getHabilitaEnvioMail() {
		return habilitaEnvioMail;
	}

	public String getRecibeNovedades() {
		return recibeNovedades;
	}

	public String getCelular() {
		return celular;
	}

	public String getHabilitaEnvioSms() {
		return habilitaEnvioSms;
	}

	public void setTipoUsuario(String tipoUsuario) {
		this.tipoUsuario = tipoUsuario;
	}

	public void setNombre(String nombre) {
		this.nombre = nombre;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public void setHabilitaEnvioMail(String habilitaEnvioMail) {
		this.habilitaEnvioMail = habilitaEnvioMail;
	}

	public void setRecibeNovedades(String recibeNovedades) {
		this.recibeNovedades = recibeNovedades;
	}

	public void setCelular(String celular) {
		this.celular = celular;
	}

	public void setHabilitaEnvioSms(String habilitaEnvioSms) {
		this.habilitaEnvioSms = habilitaEnvioSms;
	}

	public String getClave() {
		return clave;
	}

	public void setClave(String clave) {
		this.clave = clave;
	}

}
