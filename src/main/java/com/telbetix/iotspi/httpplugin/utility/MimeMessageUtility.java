package com.telbetix.iotspi.httpplugin.utility;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;

import org.apache.commons.io.IOUtils;

/**
 * Reads HTTP response bodies that are MIME messages
 */
public class MimeMessageUtility {

	/**
	 * Reads the stream as a MIME message: a multipart message gives one string per part,
	 * anything else one string.
	 *
	 * @param aStream the response body
	 * @return the parts as text
	 * @throws MessagingException if the stream is not a MIME message or cannot be read
	 */
	public static String[] processResponse(InputStream aStream) throws MessagingException {
		MimeMessage vMessage = new MimeMessage(Session.getInstance(new Properties()), aStream);
		if (vMessage.getHeader("Content-Type") == null) {
			throw new MessagingException("Not a MIME message: no Content-Type header");
		}
		try {
			Object vContent = vMessage.getContent();
			if (vContent instanceof Multipart) {
				Multipart vMultipart = (Multipart) vContent;
				String[] vParts = new String[vMultipart.getCount()];
				for (int i = 0; i < vParts.length; i++) {
					vParts[i] = partText(vMultipart.getBodyPart(i));
				}
				return vParts;
			}
			return new String[] { partText(vMessage) };
		} catch (IOException e) {
			throw new MessagingException(e.getMessage(), e);
		}
	}

	private static String partText(Part aPart) throws IOException, MessagingException {
		Object vContent = aPart.getContent();
		if (vContent instanceof String) {
			return (String) vContent;
		}
		return IOUtils.toString(aPart.getInputStream(), "UTF-8");
	}
}
