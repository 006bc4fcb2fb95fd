package com.telbetix.iotspi.tcpartex.listener;

/**
 * Classe che codifica l'evento generato dalla ricezione del dato dal terminale. 
 * 
 */
public class TcpartexManagerEvent {
	String iBuffer = null;
	
	public String getBuffer() {
		return iBuffer;
	}
	
	public void setBuffer(String aBuffer) {
		iBuffer = aBuffer;
	}
		
	/**
	 * The buffer is stored as given, including null.
	 */
	public TcpartexManagerEvent(String  aBuffer) {
		setBuffer(aBuffer);
	}	
	
}
