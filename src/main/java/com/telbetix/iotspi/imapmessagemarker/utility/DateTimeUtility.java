package com.telbetix.iotspi.imapmessagemarker.utility;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Formats the current system time. Each call creates its own SimpleDateFormat, so no formatter is
 * shared between calls or threads.
 */
public class DateTimeUtility {

	/**
	 * Metodo che ritorna una stringa con l'ora
	 * attuale del server
	 * 
	 * @param aViewMilliSec = se true si ha l'ora completa al millesimo di secondo,
	 *                        se false lo si ha al solo secondo
	 */
	public static String getOraAttuale(boolean aViewMilliSec)
	{
		//Variabile in cui verra' ritornata l'ora formattata
		SimpleDateFormat vFormatter = null;
		
		// With "SSS", milliseconds are padded to three digits, so 7 ms prints as "007".
		if(aViewMilliSec)
		{
			//Formato: ore, minuti, secondi e millisecondi
			vFormatter = new SimpleDateFormat("HH:mm:ss:SSS");
		}
		else
		{
			//Formato: ore, minuti e secondi
			vFormatter = new SimpleDateFormat("HH:mm:ss");
		}
		//Costruisco un oggetto Date con data/ora di sistema
		Date vCurrentTime = new Date();
		
		//Ritorno l'ora corrente
		return vFormatter.format(vCurrentTime);
	}

	/**
	 * Metodo che ritorna una stringa con la data
	 * attuale del server
	 * 
	 * @param aVerbose esito nella forma 01.Marzo.2013 se true, 01.03.2013 se false
	 */
	public static String getDataOdierna(boolean aVerbose)
	{
		// The default separator is ".", e.g. "01.03.2013".
		return getDataOdierna(aVerbose, ".");
	}
	
	/**
	 * Metodo che ritorna una stringa con la data
	 * attuale del server
	 * 
	 * @param aVerbose esito con il nome del mese se true, con il mese numerico se false
	 * @param aSeparator carattere di separazione nella data
	 */
	public static String getDataOdierna(boolean aVerbose, String aSeparator)
	{
		//Variabile in cui verra' ritornata la data formattata
		SimpleDateFormat vFormatter = null;
		
		// "MMMMM" gives the full month name, and the text depends on the default locale.
		if(aVerbose)
		{
			//Genero la data odierna con un formato: giorno nome numerico
			vFormatter = new SimpleDateFormat("dd" + aSeparator + "MMMMM" + aSeparator + "yyyy");
		}
		else
		{
			//Genero la data odierna con un formato: giorno numerico
			vFormatter = new SimpleDateFormat("dd" + aSeparator + "MM" + aSeparator + "yyyy");
		}
		//Costruisco un oggetto Date con data/ora di sistema
		Date vCurrentTime = new Date();
		
		//Ritorno la data corrente
		return vFormatter.format(vCurrentTime);
	}
	
	/**
	 * Metodo che ritorna una stringa con la data
	 * attuale ed ora del server
	 * 
	 * @param aVerbose esito nella forma 01.Marzo.2013 08:30:00:123 se true, 01.03.2013 08:30:00:123 se false
	 */
	public static String getDataOra(boolean aVerbose)
	{
		// The time part always includes milliseconds, padded as in getOraAttuale.
		return getDataOra(aVerbose, ".");
	}
	
	/**
	 * Metodo che ritorna una stringa con la data
	 * attuale ed ora del server
	 * 
	 * @param aVerbose esito con il nome del mese se true, con il mese numerico se false
	 * @param aDateSeparator carattere di separazione nella data
	 */
	public static String getDataOra(boolean aVerbose, String aDateSeparator)
	{
		//Ritorno la data corrente
		return getDataOdierna(aVerbose, aDateSeparator) + " " + getOraAttuale(true);
	}
	
	/**
	 * Metodo che ritorna una stringa con la data
	 * attuale ed ora del server in formato ISO
	 * 
	 */
	public static String getDataOraOdiernaISO()
	{
		//Variabile in cui verra' ritornata la data formattata
		SimpleDateFormat vFormatter = null;
		
		//Formato: anno, mese, giorno, ore, minuti, secondi e millisecondi
		vFormatter = new SimpleDateFormat("yyyyMMddHHmmssSSS");
		
		//Costruisco un oggetto Date con data/ora di sistema
		Date vCurrentTime = new Date();
		
		//Ritorno la data corrente
		return vFormatter.format(vCurrentTime);
	}
}
