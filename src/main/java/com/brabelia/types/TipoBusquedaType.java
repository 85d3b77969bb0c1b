package com.brabelia.types;

/**
 * Simple enum for different search types.
 */
public enum TipoBusquedaType {
    /**
     * Declaration order fixes each constant's ordinal(), so reordering changes the values.
     */
    POR_PROTOCOLO,
    POR_FECHAS,
    POR_PACIENTE
}
