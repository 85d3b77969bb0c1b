/*
 * Enumerates the two action kinds AGREGAR_GRAFICOS and AGREGAR_SALIDA.
 */
package com.brabelia.types;

public enum AccionType {
    AGREGAR_GRAFICOS,
    AGREGAR_SALIDA
}
