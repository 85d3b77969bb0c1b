package com.brabelia.utils;

import java.util.Vector;

/**
 * Receives the data a task read from the server; the longer overload adds the terms of use and
 * whether the password must be changed. anular receives the error that stopped the task.
 */
public interface ProcesarDatos {

    public void procesar(Vector<Object> datos);

    public void procesar(Vector<Object> datos, Boolean aceptoTerminos, Boolean cambioClave, String terminos);

    public void anular(String error);

}
