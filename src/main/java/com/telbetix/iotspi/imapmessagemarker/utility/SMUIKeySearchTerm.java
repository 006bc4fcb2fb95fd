package com.telbetix.iotspi.imapmessagemarker.utility;

import java.util.Date;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.search.SearchTerm;

/**
 * Same header test as SMUIKeyHeaderSearchTerm, with an optional cutoff. Messages received before
 * iDateValue never match.
 */
public class SMUIKeySearchTerm extends SearchTerm {

	private static final long serialVersionUID = 1L;
	
	enum Condition {
		EQUAL, NOTEQUAL
	}

	String iHeaderName = null;
	String iHeaderValue = null;
	Date iDateValue = null;
	Condition iCondition = null;

	/**
	 * Crea una nuova classe di ricerca SMUIKeySearchTerm 
	 * e utilizza la condizione not equal nella ricerca
	 *
	 * @param aHeaderName  Header Name
	 * @param aHeaderValue Header Value
	 * @param aDateValue Date Value
	 */
	public SMUIKeySearchTerm(String aHeaderName, String aHeaderValue, Date aDateValue) {
		iHeaderName = aHeaderName;
		iHeaderValue = aHeaderValue;
		iDateValue = aDateValue;
		iCondition = Condition.NOTEQUAL;
	}
	
	/**
	 * Crea una nuova classe di ricerca SMUIKeySearchTerm 
	 * Utilizza la condizione presa tra i parametri
	 *
	 * @param aHeaderName  Header Name
	 * @param aHeaderValue Header Value
	 * @param aDateValue Date Value
	 * @param aCondition Possibili valori :
	 * 	1. "EQUAL"	
	 *  2. "NOTEQUAL"
	 */
	public SMUIKeySearchTerm(String aHeaderName, String aHeaderValue, Date aDateValue, String aCondition) {
		iHeaderName = aHeaderName;
		iHeaderValue = aHeaderValue;
		iDateValue = aDateValue;
		try {
			// Null or unknown condition names fall back to NOTEQUAL.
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
			// The cutoff is checked before any header is read. A received date equal to or after
			// iDateValue goes on to the header test.
			try {
				// Se ho il valore data
				if(iDateValue != null) {				
					// Se si imposta una data rispetto alla quale verificare se vale o meno l'header 
					// eseguire la verifica del valore della data (esempio data ricezione mail)
					if(aMessage.getReceivedDate().compareTo(iDateValue) < 0) {
						// mail troppo vecchia per essere considerata
						vRet = false;
					}else
						// Eseguo verifica header della mail
						vRet = checkHeader(aMessage);
				}else
					// non ho data, lancio la verifica della mail
					vRet = checkHeader(aMessage);
			} catch (MessagingException e) {
				// If the received date or a header cannot be read, the message does not match.
				e.printStackTrace();
			}
		}

		return vRet;
	}
	
	/**
	 * Applies the condition to the iHeaderName values, compared ignoring case.
	 */
	private boolean checkHeader(Message aMessage) {
		boolean vRet = false;
		
		// Recupero header name su mail
		try {
			String[] vValues = aMessage.getHeader(iHeaderName);
	
			// Se valori è diverso da null
			boolean vFound = false;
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
				// Unlike SMUIKeyHeaderSearchTerm, an absent header matches under both EQUAL and
				// NOTEQUAL.
				vRet = true;
			}
	
		} catch (MessagingException e) {
			e.printStackTrace();
		}
		
		return vRet;
	}

}
