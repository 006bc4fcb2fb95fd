/*
 * Holds one caliper reading for a CalibroManagerListener; setBuffer can replace it, and null is
 * stored as is.
 */
package com.telbetix.iotspi.mitutoyo.listener;

public class CalibroManagerEvent {

	private String iBuffer = null;
	
	public CalibroManagerEvent(String aBuffer) {
		setBuffer(aBuffer);
	}
	
	/**
	 * The caliper reading.
	 */
	public String getBuffer() {
		return iBuffer;
	}
	
	public void setBuffer(String aBuffer) {
		iBuffer = aBuffer;
	}
}
