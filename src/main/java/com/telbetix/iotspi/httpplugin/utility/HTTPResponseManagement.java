package com.telbetix.iotspi.httpplugin.utility;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.mail.MessagingException;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.io.IOUtils;

/**
 * This class provides utility to manage the HTTP responses
 *
 */
public class HTTPResponseManagement {

	/**
	 * Returns "" rather than null for an absent or empty header, so callers can lowercase the
	 * result directly.
	 */
	protected static String getHeaderVal(HttpMethod method, String headerName) {
		Header header = method.getResponseHeader(headerName);
		if (header != null) {
			String headerValue = header.getValue();
			if (headerValue != null && !headerValue.isEmpty()) {
				return headerValue;				
			}
		}
		return "";
	}
	
	/**
	 * Mechanism to analyze the HTTP response from server prepare for middleware  
	 * 
	 * @param vHttpMethod - response from server
	 * @return array of responses, null if the Content-Length is 0 or there is no body
	 * @throws IOException if i have problems to read response stream
	 */
	public static String[] process(HttpMethod vHttpMethod) throws IOException {
		String vResponseArr[] = null;

		// A missing header reads as "", so the body is still read; only a literal "0" skips it and
		// returns null.
		String contentLength = getHeaderVal(vHttpMethod, "Content-Length").toLowerCase();
		// sono 0 i caratteri restituti
		if (!"0".equals(contentLength) && vHttpMethod.getResponseBodyAsStream() != null) {
			InputStream vInputStream = vHttpMethod.getResponseBodyAsStream();
			BufferedInputStream vBuffIn = new BufferedInputStream(vInputStream);
			String contentType =  getHeaderVal(vHttpMethod, "Content-Type").toLowerCase();
			// vuote o multiparte
			if ("".equals(contentType) || contentType.contains("multipart")) {
				// keep the whole body so it can be re-read as plain text if MIME parsing fails
				vBuffIn.mark(Integer.MAX_VALUE);
				try {
					vResponseArr = process(vBuffIn);
				} catch (MessagingException e) {
					e.printStackTrace();
					try {
						// Rewinds to the mark set before parsing, so the fallback reads the body
						// from its start; if reset fails, the text holds only what parsing left
						// unread.
						vBuffIn.reset();
					} catch (Exception ex) {
						ex.printStackTrace();
					}
					// The fallback returns the whole body as one UTF-8 string.
					vResponseArr = new String[] { IOUtils.toString(vBuffIn, "UTF-8") };
				}
			} else {
				vResponseArr = new String[] { IOUtils.toString(vBuffIn, "UTF-8") };
			}
		}

		return vResponseArr;
	}

	/**
	 * Mechanism to analyze the HTTP response from server prepare for middleware
	 * 
	 * @param aStream - stream in input
	 * @return String arr
	 * @throws MessagingException if the stream cannot be parsed as a MIME message
	 */
	public static String[] process(InputStream aStream) throws MessagingException  {
		// Manage response
		return MimeMessageUtility.processResponse(aStream);
	}
}
