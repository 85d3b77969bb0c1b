/*
 * Pairs an int icon reference with a text label for one item.
 */
package com.brabelia.dto;

public class DtoItem {

	public int icono;
	public String label;

	public DtoItem() {

	}

	public DtoItem(int icono, String label) {
		this.icono = icono;
		this.label = label;

	}

}
