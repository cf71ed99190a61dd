/*
 * Turns a string into the lower-case hex MD5 of its UTF-8 bytes, always 32 characters.
 */
package com.valretix.aggregationad.utility;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Small helpers.
 */
public class Utils {

	/**
	 * @return the lower-case hex MD5 digest of the text (null counts as "")
	 */
	public static String md5(String s) {
		if (s == null) {
			s = "";
		}
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder(digest.length * 2);
			for (byte b : digest) {
				// Writes each byte as two hex digits, high nibble first; the masks undo sign
				// extension, so byte 0xA5 (-91) gives (-6 & 0xf) = 10, 'a', then 5, '5'.
				sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			// The Java platform requires MD5 support, so this branch only wraps a checked
			// exception.
			throw new IllegalStateException(e);
		}
	}
}
