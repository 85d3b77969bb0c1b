/*
 * Collects the doctor's patients while SAX runs. Each paciente element starts a DtoPaciente, its
 * historiaClinica and nombre children fill it, and closing paciente appends it to the list that
 * getPacientes returns.
 */
package com.brabelia.handler;

import com.brabelia.dto.DtoPaciente;

import java.util.Vector;

/**
 * Reads the doctor's patients reply, &lt;pacientes type="array"&gt;: one DtoPaciente per
 * &lt;paciente&gt; element, with its historiaClinica and nombre.
 */
public class HandlerPacientes extends HandlerBase {

	private Vector<DtoPaciente> pacientes = new Vector<DtoPaciente>();
	private DtoPaciente paciente;

	public Vector<DtoPaciente> getPacientes() {
		return pacientes;
	}

	@Override
	protected void inicio(String campo, int nivel) {
		if (campo.equals("paciente")) {
			paciente = new DtoPaciente();
		}
	}

	@Override
	protected void fin(String campo, String valor, int nivel) {
		// Elements outside an open paciente, such as the root, change nothing.
		if (paciente != null) {
			if (campo.equals("paciente")) {
				pacientes.add(paciente);
				paciente = null;
			} else if (campo.equals("historiaClinica")) {
				paciente.setHistoriaClinica(valor);
			} else if (campo.equals("nombre")) {
				paciente.setNombre(valor);
			}
		}
	}
}
