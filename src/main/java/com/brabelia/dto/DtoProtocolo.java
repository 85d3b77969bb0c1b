package com.brabelia.dto;

import java.io.Serializable;

/**
 * Serializable transfer object for a protocol. The formatting helpers return zero-padded codes.
 */
public class DtoProtocolo implements Serializable {

    /**
     * This fixed id keeps previously serialized instances readable. Change it only when the field
     * layout becomes incompatible.
     */
    private static final long serialVersionUID = 5042895198478028880L;

    private String fechaProtocolo;
    private String fechaEntrega;
    /**
     * origen and protocolo are boxed and may be null; see the formatters for what that produces.
     */
    private Integer origen;
    private Integer protocolo;
    private String paciente;
    private String medico;
    private String tipoUsuario;
    private Integer nroEnvio;
    /**
     * Primitive, so it reads false until set.
     */
    private boolean disponible;

    public DtoProtocolo() {
		
	}

	/**
	 * @return the fechaProtocolo
	 */
    public String getFechaProtocolo() {
        return fechaProtocolo;
    }

    /**
     * @param fechaProtocolo
     *            the fechaProtocolo to set
     */
    public void setFechaProtocolo(String fechaProtocolo) {
        this.fechaProtocolo = fechaProtocolo;
    }

    /**
     * @return the fechaEntrega
     */
    public String getFechaEntrega() {
        return fechaEntrega;
    }

    /**
     * @param fechaEntrega
     *            the fechaEntrega to set
     */
    public void setFechaEntrega(String fechaEntrega) {
        this.fechaEntrega = fechaEntrega;
    }

    /**
     * @return the origen
     */
    public Integer getOrigen() {
        return origen;
    }

    /**
     * @param origen
     *            the origen to set
     */
    public void setOrigen(Integer origen) {
        this.origen = origen;
    }

    /**
     * @return the protocolo
     */
    public Integer getProtocolo() {
        return protocolo;
    }

    /**
     * @param protocolo
     *            the protocolo to set
     */
    public void setProtocolo(Integer protocolo) {
        this.protocolo = protocolo;
    }

    /**
     * @return the paciente
     */
    public String getPaciente() {
        return paciente;
    }

    /**
     * @param paciente
     *            the paciente to set
     */
    public void setPaciente(String paciente) {
        this.paciente = paciente;
    }

    /**
     * @return the medico
     */
    public String getMedico() {
        return medico;
    }

    /**
     * @param medico
     *            the medico to set
     */
    public void setMedico(String medico) {
        this.medico = medico;
    }

    /**
     * @return the nroEnvio
     */
    public Integer getNroEnvio() {
        return nroEnvio;
    }

    /**
     * @param nroEnvio
     *            the nroEnvio to set
     */
    public void setNroEnvio(Integer nroEnvio) {
        this.nroEnvio = nroEnvio;
    }

    /**
     * Three-digit, zero-padded origen: 7 gives "007", 1234 keeps only "234", and null gives "ull".
     */
    public String getOrigenFormateado() {
        String origenAux = "000" + this.origen;
        return origenAux.substring(origenAux.length() - 3, origenAux.length());
    }

    /**
     * Seven-digit, zero-padded protocolo: 42 gives "0000042", longer numbers keep only their last
     * seven digits, and null gives "000null".
     */
    public String getProtocoloFormateado() {
        String protocoloAux = "0000000" + this.protocolo;
        return protocoloAux.substring(protocoloAux.length() - 7, protocoloAux.length());
    }

    /**
     * @return the tipoUsuario
     */
    public String getTipoUsuario() {
        return tipoUsuario;
    }

    /**
     * @param tipoUsuario the tipoUsuario to set
     */
    public void setTipoUsuario(String tipoUsuario) {
        this.tipoUsuario = tipoUsuario;
    }

    /**
     * @return the disponible
     */
    public boolean isDisponible() {
        return disponible;
    }

    /**
     * @param disponible the disponible to set
     */
    public void setDisponible(boolean disponible) {
        this.disponible = disponible;
    }


}
