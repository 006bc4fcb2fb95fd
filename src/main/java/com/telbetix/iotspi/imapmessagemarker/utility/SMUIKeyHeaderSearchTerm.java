package com.telbetix.iotspi.imapmessagemarker.utility;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.search.SearchTerm;

/**
 * JavaMail search term that matches messages on a header value, compared ignoring case. EQUAL
 * matches when a value is found; NOTEQUAL matches when it is not.
 */
public class SMUIKeyHeaderSearchTerm extends SearchTerm{

	private static final long serialVersionUID = 1L;
	
	enum Condition {
		EQUAL, NOTEQUAL
	}

	String iHeaderName = null;
	String iHeaderValue = null;
	Condition iCondition = null;

	/**
	 * Crea una nuova classe di ricerca SMUIKeyHeaderSearchTerm 
	 * e utilizza la condizione not equal nella ricerca
	 *
	 * @param aHeaderName  Header Name
	 * @param aHeaderValue Header Value
	 */
	public SMUIKeyHeaderSearchTerm(String aHeaderName, String aHeaderValue) {
		iHeaderName = aHeaderName;
		iHeaderValue = aHeaderValue;
		iCondition = Condition.NOTEQUAL;
	}
	
	/**
	 * Crea una nuova classe di ricerca SMUIKeyHeaderSearchTerm
	 * Utilizza la condizione presa tra i parametri
	 *
	 * @param aHeaderName  Header Name
	 * @param aHeaderValue Header Value
	 * @param aCondition Possibili valori :
	 * 	1. "EQUAL"	
	 *  2. "NOTEQUAL"
	 */
	public SMUIKeyHeaderSearchTerm(String aHeaderName, String aHeaderValue, String aCondition) {
		iHeaderName = aHeaderName;
		iHeaderValue = aHeaderValue;
		try {
			// valueOf is case-sensitive and throws on null or unknown names. Any such value falls
			// back to NOTEQUAL.
			iCondition = Condition.valueOf(aCondition);
		}catch (Exception e) {
			iCondition = Condition.NOTEQUAL;
		}
	}

	/*
	 * @see javax.mail.search.SearchTerm#match(javax.mail.Message)
	 */
	@Override
	public boolean match(Message aMessage) {
		boolean vRet = false;

		if (aMessage != null) {
			// Recupero header name su mail
			try {
				String[] vValues = aMessage.getHeader(iHeaderName);
		
				// Se valori è diverso da null
				boolean vFound = false;
				// The loop stops at the first value that matches ignoring case.
				if (vValues != null && vValues.length > 0) {
					String vValue;
					// Ciclo valori
					for (int i = 0; i < vValues.length && !vFound; i++) {
						// Accuno valore header
						vValue = vValues[i];
						// Verifico se si tratta di un valore cercato
						vFound = vValue.equalsIgnoreCase(iHeaderValue);
					}
					
					// Verifico condizione di ricerca
					if (iCondition == Condition.NOTEQUAL)
						//  Se trovato quindi false
						vRet = !vFound;
					else
						vRet = vFound;
				} else {					
					// When the header is absent, only NOTEQUAL matches.
					vRet = iCondition == Condition.NOTEQUAL;
				}
		
			} catch (MessagingException e) {
				// If the header cannot be read, the message does not match.
				e.printStackTrace();
			}
		}

		return vRet;
	}
	

}
