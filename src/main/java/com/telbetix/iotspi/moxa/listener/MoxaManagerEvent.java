/*
 * Carries a buffer string to listeners; the no-argument constructor leaves it null.
 */
package com.telbetix.iotspi.moxa.listener;

public class MoxaManagerEvent {

	private String iBuffer = null;
	
	public MoxaManagerEvent() {
		
	}
	
	public MoxaManagerEvent(String aBuffer) {
		setBuffer(aBuffer);
	}
	
	public String getBuffer() {
		return iBuffer;
	}
	
	public void setBuffer(String aBuffer) {
		iBuffer = aBuffer;
	}
}
