package com.ibm.team.repository.common.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Hashes of strings, as hexadecimal text that can stand in file names.
 */
public class HashUtil {

	private static final String ALGORITHM = "SHA-1"; //$NON-NLS-1$

	private static final char[] HEX = "0123456789abcdef".toCharArray(); //$NON-NLS-1$

	private HashUtil() {
	}

	/**
	 * @return the SHA-1 hash of the UTF-8 bytes of the value, as 40 lower-case hexadecimal digits
	 */
	public static String getHashValue(String value) {
		MessageDigest digest;
		try {
			digest = MessageDigest.getInstance(ALGORITHM);
		} catch (NoSuchAlgorithmException e) {
			// every Java platform has SHA-1
			throw new IllegalStateException(e);
		}
		// UTF-8, so the hash does not depend on the platform's charset.
		byte[] hash = digest.digest(value.getBytes(StandardCharsets.UTF_8));
		char[] text = new char[hash.length * 2];
		for (int i = 0; i < hash.length; i++) {
			// The mask undoes sign extension: byte 0xA3 shifts to a negative value, and masking
			// gives 10, "a", then 3, so "a3".
			text[2 * i] = HEX[(hash[i] >> 4) & 0xf];
			text[2 * i + 1] = HEX[hash[i] & 0xf];
		}
		return new String(text);
	}
}
