package com.brabelia.handler;

import com.brabelia.dto.DtoBlanqueo;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads a password reset reply: one DtoBlanqueo per &lt;success&gt; element, with its &lt;email&gt;
 * and &lt;telefono&gt;. A missing or empty one stays null.
 */
public class HandlerBlanqueo extends HandlerBase {

	private List<DtoBlanqueo> blanqueos = new ArrayList<DtoBlanqueo>();
	private DtoBlanqueo blanqueo;

	public List<DtoBlanqueo> getBlanqueos() {
		return blanqueos;
	}

	@Override
	protected void inicio(String campo, int nivel) {
		if (campo.equals("success")) {
			blanqueo = new DtoBlanqueo();
		}
	}

	@Override
	protected void fin(String campo, String valor, int nivel) {
		if (blanqueo != null) {
			if (campo.equals("success")) {
				blanqueos.add(blanqueo);
				blanqueo = null;
			} else if (campo.equals("email") && valor.length() > 0) {
				blanqueo.setEmail(valor);
			} else if (campo.equals("telefono") && valor.length() > 0) {
				blanqueo.setTelefono(valor);
			}
		}
	}
}
