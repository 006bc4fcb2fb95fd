package com.telbetix.iotspi.httpplugin.utility;

import java.nio.charset.StandardCharsets;

/**
 * Utilities for the HTTP calls
 */
public class Utilities {

	/**
	 * Percent-encodes what a URL cannot carry (spaces, control and non-ASCII characters, and
	 * " < > \ ^ ` { | }), as UTF-8 bytes. Scheme, host, path separators, query structure and
	 * escapes already present are left as they are.
	 *
	 * @param aUrl the URL to encode
	 * @return the encoded URL
	 */
	public static String encodeURL(String aUrl) {
		StringBuilder vEncoded = new StringBuilder();
		for (byte vByte : aUrl.getBytes(StandardCharsets.UTF_8)) {
			int vChar = vByte & 0xff;
			if (vChar > 0x20 && vChar < 0x7f && "\"<>\\^`{|}".indexOf(vChar) < 0) {
				vEncoded.append((char) vChar);
			} else {
				vEncoded.append(String.format("%%%02X", vChar));
			}
		}
		return vEncoded.toString();
	}
}
