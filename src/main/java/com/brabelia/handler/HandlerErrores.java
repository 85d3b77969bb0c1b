package com.brabelia.handler;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads an error reply: the text of every &lt;error&gt; element, in order (for example
 * ERROR_CLAVE_INCORRECTA).
 */
public class HandlerErrores extends HandlerBase {

	private List<String> errores = new ArrayList<String>();

	public List<String> getStrings() {
		return errores;
	}

	@Override
	protected void fin(String campo, String valor, int nivel) {
		if (campo.equals("error")) {
			errores.add(valor);
		}
	}
}
