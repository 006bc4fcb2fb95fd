package com.telbetix.iotspi.mitutoyo.listener;

public interface CalibroManagerListener {
	
	/**
	 * Called with each caliper reading.
	 */
	public void fireCalibroEvent(CalibroManagerEvent aEvent);
}
