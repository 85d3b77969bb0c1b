package com.brabelia.utils;

import java.util.Vector;

/**
 * Both overloads process a header vector; the longer adds update and notification options.
 */
public interface ProcesarDatos {

    public void procesar(Vector<Object> cab);

    public void procesar(Vector<Object> cab, Boolean update, Boolean notificacion, String mensaje_notificacion);

    public void anular(String id);

}
