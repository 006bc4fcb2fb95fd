/*
 * Callback contract for receiving forwarded log message text.
 */
package com.telbetix.iotspi.moxa.listener;

public interface LogReceiverInterface {
	
	public void logForward(String aMessage);
}
