package com.telbetix.iotspi.imapmessagemarker.utility;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.internet.InternetAddress;

/**
 * The addresses of a mail message as text
 */
public class EMLMessageUtility {

	/**
	 * @param aOnlyAddress true: bare addresses (name@domain), false: with their personal names
	 * @return the senders, separated by ", " ("" when none)
	 */
	public static String getFrom(Message aMessage, boolean aOnlyAddress) throws MessagingException {
		return toText(aMessage.getFrom(), aOnlyAddress);
	}

	/**
	 * @return the To recipients, separated by ", " ("" when none)
	 */
	public static String getTos(Message aMessage, boolean aOnlyAddress) throws MessagingException {
		return toText(aMessage.getRecipients(Message.RecipientType.TO), aOnlyAddress);
	}

	/**
	 * @return the Cc recipients, separated by ", " ("" when none)
	 */
	public static String getCc(Message aMessage, boolean aOnlyAddress) throws MessagingException {
		return toText(aMessage.getRecipients(Message.RecipientType.CC), aOnlyAddress);
	}

	private static String toText(Address[] aAddresses, boolean aOnlyAddress) {
		StringBuilder vText = new StringBuilder();
		for (Address vAddress : aAddresses == null ? new Address[0] : aAddresses) {
			if (vText.length() > 0) {
				vText.append(", ");
			}
			if (aOnlyAddress && vAddress instanceof InternetAddress) {
				vText.append(((InternetAddress) vAddress).getAddress());
			} else if (vAddress instanceof InternetAddress) {
				vText.append(((InternetAddress) vAddress).toUnicodeString());
			} else {
				vText.append(vAddress.toString());
			}
		}
		return vText.toString();
	}
}
