package com.brabelia.utils;

/**
 * Receives a text read from the server, or the error that stopped the reading.
 */
public interface ProcesarTexto {

    public void procesar(String texto);

    public void anular(String error);

}
