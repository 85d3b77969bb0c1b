package com.brabelia.dto;

/**
 * Reply to a password reset: the e-mail and phone, obfuscated by the server, where the new
 * password was sent. Either is null when the user has none.
 */
public class DtoBlanqueo {

	private String email;
	private String telefono;

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getTelefono() {
		return telefono;
	}

	public void setTelefono(String telefono) {
		this.telefono = telefono;
	}

}
