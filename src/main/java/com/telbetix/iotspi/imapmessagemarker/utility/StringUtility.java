package com.telbetix.iotspi.imapmessagemarker.utility;

/**
 * Null-safe string checks
 */
public class StringUtility {

	/**
	 * @return true for null or ""
	 */
	public static boolean isEmpty(String aValue) {
		return aValue == null || aValue.isEmpty();
	}

	/**
	 * @return true for a string of at least one character
	 */
	public static boolean isNotEmpty(String aValue) {
		return !isEmpty(aValue);
	}

	/**
	 * @return true for a string holding more than blanks
	 */
	public static boolean isNotEmptyString(String aValue) {
		return aValue != null && !aValue.trim().isEmpty();
	}

	/**
	 * @return true when aValue holds aSearched; false when either is null
	 */
	public static boolean contains(String aValue, String aSearched) {
		return aValue != null && aSearched != null && aValue.contains(aSearched);
	}
}
