package com.brabelia.utils;

/**
 * Processes an id over a start and end date, or cancels it.
 */
public interface ProcesarBlanqueo {

    public void procesar(String id, String fechaInicio, String fechaFin);

    public void anular(String id, String fecha);

}
