/*
 * Plain mutable holder with no validation: strings and enums start null and numbers start at zero
 * until their setter runs.
 */
package com.telbetix.iotspi.moxa.config;

/**
 * Settings of the serial port MoxaManager reads: port, line parameters, read type ("Evento",
 * "Continua" or request mode), the command written in request mode and the delay before reading.
 */
public class SerialPortConfig {
	private String porta;
	/**
	 * Line speed in bits per second; it stays zero until set, and nothing here checks the value.
	 */
	private int baud;
	private int dataBit;
	private int bitStop;
	private Parity parity;
	private FlowControl flowControl;
	private String tipoLettura;
	private String comando;
	private int delay;

	public String getPorta() {
		return porta;
	}

	/**
	 * Any string is accepted, including null or empty; nothing here checks that the port exists.
	 */
	public void setPorta(String porta) {
		this.porta = porta;
	}

	public int getBaud() {
		return baud;
	}

	public void setBaud(int baud) {
		this.baud = baud;
	}

	public int getDataBit() {
		return dataBit;
	}

	public void setDataBit(int dataBit) {
		this.dataBit = dataBit;
	}

	public int getBitStop() {
		return bitStop;
	}

	public void setBitStop(int bitStop) {
		this.bitStop = bitStop;
	}

	public Parity getParity() {
		return parity;
	}

	public void setParity(Parity parity) {
		this.parity = parity;
	}

	public FlowControl getFlowControl() {
		return flowControl;
	}

	public void setFlowControl(FlowControl flowControl) {
		this.flowControl = flowControl;
	}

	public String getTipoLettura() {
		return tipoLettura;
	}

	public void setTipoLettura(String tipoLettura) {
		this.tipoLettura = tipoLettura;
	}

	public String getComando() {
		return comando;
	}

	public void setComando(String comando) {
		this.comando = comando;
	}

	public int getDelay() {
		return delay;
	}

	/**
	 * No range check, so a negative value is stored as given.
	 */
	public void setDelay(int delay) {
		this.delay = delay;
	}

	@Override
	public String toString() {
		// Lists all nine fields in declaration order; null fields print as the text null, so an
		// incomplete config can still be logged.
		return "SerialPortConfig [porta=" + porta + ", baud=" + baud + ", dataBit=" + dataBit + ", bitStop=" + bitStop
				+ ", parity=" + parity + ", flowControl=" + flowControl + ", tipoLettura=" + tipoLettura
				+ ", comando=" + comando + ", delay=" + delay + "]";
	}
}
