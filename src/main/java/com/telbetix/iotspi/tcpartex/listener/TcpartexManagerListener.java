package com.telbetix.iotspi.tcpartex.listener;

/**
 * Questa interfaccia viene utilizzata per ricevere il dato dal TcpartexManager.
 * 
 */
public interface TcpartexManagerListener {
	
	/**
	 * Metodo invocato al raggiungimento della condizione prevista, ovvero alla
	 * ricezione del dato.
	 * 
	 * @param aEvent Evento generato alla ricezione del dato
	 */
	public void fireTcpartexEvent(TcpartexManagerEvent aEvent);
}
