package com.telbetix.iotspi.tcpartex.listener;

/**
 * Questa interfaccia viene utilizzata per monitorare lo stato del TcpartexManager.
 * 
 */
public interface LogReceiverInterface {
	
	/**
	 * Scrive stringa su console o file di log
	 * 
	 * @param aText Stringa da scrivere
	 */
	public void logForward(String aText);
}
