/*
 * Orders DtoCentro entries by the absolute value of their distance, smallest first.
 */
package com.brabelia.utils;

import com.brabelia.dto.DtoCentro;

import java.util.Comparator;

public class DistanciaComparator implements Comparator<DtoCentro> {

    @Override
    public int compare(DtoCentro o1, DtoCentro o2) {
        double valor1 = Math.abs(o1.getDistancia());
        double valor2 = Math.abs(o2.getDistancia());

        // Only when both distances are zero does getCentro decide the order; equal nonzero
        // distances compare as 0.
        return (valor1 == 0.0 && valor2 == 0.0) ? (o1.getCentro().compareTo(o2.getCentro())) :  ((valor1 - valor2 > 0.0) ? 1:((valor1 - valor2 < 0.0) ? -1:0));

    }
}
