/*
 * Maps serial flow control modes to integer codes and back.
 */
package com.telbetix.iotspi.moxa.config;

public enum FlowControl {
	
	NONE(0),
	RTS_CTS_IN(1),
	RTS_CTS_OUT(2),
	XON_XOFF_IN(4),
	XON_XOFF_OUT(8);
	
	private final int flowControlCode;
	
	private FlowControl(int aFlowControlCode) {
		flowControlCode = aFlowControlCode;
	}
	
	public int getFlowControlCode() {
		return flowControlCode;
	}
	
	/**
	 * Matches exactly, so a combined code such as 3 (1 plus 2) matches no constant and throws.
	 */
	public static FlowControl getFlowControl(int aFlowControlCode) {
		for (FlowControl flowControl : FlowControl.values()) {
			if (flowControl.flowControlCode == aFlowControlCode) {
				return flowControl;
			}
		}
		
		throw new IllegalArgumentException("Undefined flow control value");
	}
}
