package com.brabelia.utils;

/**
 * Receives the result of a password reset for a user type: where the new password was sent, or the error.
 */
public interface ProcesarBlanqueo {

    public void procesar(String tipoUsuario, String email, String telefono);

    public void anular(String tipoUsuario, String error);

}
