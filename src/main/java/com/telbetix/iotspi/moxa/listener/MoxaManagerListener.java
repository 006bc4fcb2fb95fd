/*
 * Callback contract for receiving MoxaManagerEvent instances that carry buffer text.
 */
package com.telbetix.iotspi.moxa.listener;

public interface MoxaManagerListener {
	
	public void fireMoxaEvent(MoxaManagerEvent aEvent);
}
