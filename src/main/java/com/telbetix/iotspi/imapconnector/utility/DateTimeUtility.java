/*
 * Formats the current system time as text: the time with or without milliseconds, the date with a
 * numeric or named month and a chosen separator, the two combined, and a compact all-digit stamp.
 * The overloads without a separator pass ".", and the date-time methods build on the date and time
 * ones. Each call creates its own SimpleDateFormat in the default locale and time zone.
 */
package com.telbetix.iotspi.imapconnector.utility;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateTimeUtility {

	public static String getOraAttuale(boolean aViewMilliSec) {
		SimpleDateFormat vFormatter = null;
		if (aViewMilliSec)
			vFormatter =  new SimpleDateFormat("HH:mm:ss:SSS");
		else
			vFormatter = new SimpleDateFormat("HH:mm:ss");
		Date vCurrentTime = new Date();
		return vFormatter.format(vCurrentTime);
	}

	public static String getDataOdierna(boolean aVerbose) {
		// With the default separator the result looks like "01.03.2013", or with the month name
		// when aVerbose is true.
		return getDataOdierna(aVerbose, ".");
	}
	
	public static String getDataOdierna(boolean aVerbose, String aSeparator) {
		SimpleDateFormat vFormatter = null;
		if (aVerbose)
			vFormatter =  new SimpleDateFormat("dd" + aSeparator + "MMMMM" + aSeparator + "yyyy");
		else
			vFormatter = new SimpleDateFormat("dd" + aSeparator + "MM" + aSeparator + "yyyy");
		Date vCurrentTime = new Date();
		return vFormatter.format(vCurrentTime);
	}
	
	public static String getDataOra(boolean aVerbose) {
		return getDataOra(aVerbose, ".");
	}
	
	public static String getDataOra(boolean aVerbose, String aDateSeparator) {
		// The time part always includes milliseconds.
		return getDataOdierna(aVerbose, aDateSeparator) + " " + getOraAttuale(true);
	}

	public static String getDataOraOdiernaISO() {
		// "SSS" pads milliseconds to three digits: 5 ms gives a trailing "005".
		SimpleDateFormat vFormatter =  new SimpleDateFormat("yyyyMMddHHmmssSSS");
		Date vCurrentTime = new Date();
		return vFormatter.format(vCurrentTime);
	}


}
