/*
 * String codes for the three user types, compared against form and login values.
 */
package com.brabelia.constants;

public class TipoUsuario {

	public static final String MEDICO = "M";
	public static final String PACIENTE = "P";
	public static final String ODONTOLOGO = "MO";

}
