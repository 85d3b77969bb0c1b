package com.brabelia.utils;

/**
 * Processes or cancels work identified only by an id.
 */
public interface ProcesarTexto {

    public void procesar(String id);

    public void anular(String id);

}
