/*
 * Lets an implementer receive each log message forwarded as plain text.
 */
package com.telbetix.iotspi.gesproman.listener;

public interface LogReceiverInterface {
        
	public void logForward(String aMessage);

}
