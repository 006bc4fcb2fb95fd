/*
 * Maps serial parity modes to integer codes 0 to 4 and back.
 */
package com.telbetix.iotspi.moxa.config;

public enum Parity {
	NONE(0),
	ODD(1),
	EVEN(2),
	MARK(3),
	SPACE(4);
	
	private final int parityCode;
	
	private Parity(int aParityCode) {
		parityCode = aParityCode;
	}
	
	public int getParityCode() {
		return parityCode;
	}
	
	/**
	 * Any code outside 0 to 4 throws IllegalArgumentException instead of returning null.
	 */
	public static Parity getParity(int aParityCode) {
		
		for (Parity parity : Parity.values()) {
			if (parity.parityCode == aParityCode) {
				return parity;
			}
		}
		
		throw new IllegalArgumentException("Yndefined parity value");
	}
}
