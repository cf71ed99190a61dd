package com.pc.android.core.util;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HashUtils {

	/**
	 * @return the digest of the UTF-8 bytes of input as lowercase hex, e.g. ("MD5", "") gives
	 *         "d41d8cd98f00b204e9800998ecf8427e"
	 */
	public static String digest(String algorithm, String input) {
		MessageDigest md;
		try {
			md = MessageDigest.getInstance(algorithm);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalArgumentException(e);
		}
		byte[] hash = md.digest(input.getBytes(Charset.forName("UTF-8")));
		StringBuilder sb = new StringBuilder(hash.length * 2);
		for (byte b : hash) {
			sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
		}
		return sb.toString();
	}
}
