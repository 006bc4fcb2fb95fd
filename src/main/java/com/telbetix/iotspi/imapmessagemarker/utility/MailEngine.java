package com.telbetix.iotspi.imapmessagemarker.utility;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;

/**
 * Operations on saved and stored mail messages
 */
public class MailEngine {

	public static final String UIKEY_HEADER = "x-SM-UIKey";

	/**
	 * Writes the parts of a saved .eml message into a folder beside it, named after the file
	 * without ".eml": attachments under their own names, text bodies as body.txt / body.html
	 * (body_2.txt … when there are more).
	 *
	 * @param aEmlPath the .eml file
	 * @return part file name to its file
	 * @throws MessagingException when the file cannot be read or a part cannot be written
	 */
	public static HashMap<String, File> explodeMessage(String aEmlPath) throws MessagingException {
		File vEml = new File(aEmlPath);
		File vDir = new File(vEml.getParentFile(), vEml.getName().replaceFirst("(?i)\\.eml$", ""));
		vDir.mkdirs();
		HashMap<String, File> vFiles = new HashMap<>();
		try (InputStream vIn = new FileInputStream(vEml)) {
			explodePart(new MimeMessage(Session.getInstance(System.getProperties()), vIn), vDir, vFiles);
		} catch (IOException e) {
			throw new MessagingException("explodeMessage " + aEmlPath + ": " + e.getMessage(), e);
		}
		return vFiles;
	}

	private static void explodePart(Part aPart, File aDir, HashMap<String, File> aFiles) throws MessagingException, IOException {
		if (aPart.isMimeType("multipart/*")) {
			Multipart vMultipart = (Multipart) aPart.getContent();
			for (int i = 0; i < vMultipart.getCount(); i++) {
				explodePart(vMultipart.getBodyPart(i), aDir, aFiles);
			}
			return;
		}
		String vName = aPart.getFileName();
		if (vName == null) {
			String vExt = aPart.isMimeType("text/html") ? ".html" : aPart.isMimeType("text/*") ? ".txt" : ".bin";
			vName = "body" + vExt;
			for (int i = 2; aFiles.containsKey(vName); i++) {
				vName = "body_" + i + vExt;
			}
		}
		vName = new File(vName).getName();
		File vFile = new File(aDir, vName);
		try (InputStream vIn = aPart.getInputStream()) {
			Files.copy(vIn, vFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		aFiles.put(vName, vFile);
	}

	/**
	 * @param aReplace true: the flag code replaces the values the header has; false: it is added to them
	 * @return a copy of the message whose x-SM-UIKey header carries the flag code
	 */
	public static MimeMessage recordMessage(MimeMessage aMessage, String aFlagCode, boolean aReplace) throws MessagingException {
		MimeMessage vCopy = new MimeMessage(aMessage);
		if (aReplace) {
			vCopy.setHeader(UIKEY_HEADER, aFlagCode);
		} else {
			vCopy.addHeader(UIKEY_HEADER, aFlagCode);
		}
		return vCopy;
	}

	/**
	 * @return a copy of the message whose x-SM-UIKey header no longer carries the flag code
	 */
	public static MimeMessage removeHeader(MimeMessage aMessage, String aFlagCode) throws MessagingException {
		MimeMessage vCopy = new MimeMessage(aMessage);
		String[] vValues = vCopy.getHeader(UIKEY_HEADER);
		List<String> vKept = new ArrayList<>(vValues == null ? List.of() : Arrays.asList(vValues));
		vKept.removeIf(vValue -> vValue.equalsIgnoreCase(aFlagCode));
		vCopy.removeHeader(UIKEY_HEADER);
		for (String vValue : vKept) {
			vCopy.addHeader(UIKEY_HEADER, vValue);
		}
		return vCopy;
	}
}
