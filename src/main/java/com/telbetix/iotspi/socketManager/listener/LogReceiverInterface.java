package com.telbetix.iotspi.socketManager.listener;

/*
 *  Interface used to receive forwarded log messages,
 *  so that they can be managed by the implementing class.
 *   
 */
public interface LogReceiverInterface {

	/**
	 * No rule is set on the message, so implementations must handle any string.
	 */
	public void logForward(String message);
	
}
