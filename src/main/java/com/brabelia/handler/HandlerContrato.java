package com.brabelia.handler;

/**
 * Reads the terms of use from a protocols reply whose terms are not accepted: the text of its
 * &lt;terminos&gt; element, HTML that the app shows with Html.fromHtml.
 */
public class HandlerContrato extends HandlerBase {

	private String terminos = "";

	public String getTerminos() {
		return terminos;
	}

	@Override
	protected void fin(String campo, String valor, int nivel) {
		if (campo.equals("terminos")) {
			terminos = valor;
		}
	}
}
