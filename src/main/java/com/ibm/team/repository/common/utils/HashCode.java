package com.ibm.team.repository.common.utils;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The hash of the bytes of a content, stored with the content: the SHA-1 digest as 40
 * lower-case hexadecimal digits.
 */
public final class HashCode {

	private static final String ALGORITHM = "SHA-1"; //$NON-NLS-1$

	private static final char[] HEX = "0123456789abcdef".toCharArray(); //$NON-NLS-1$

	/**
	 * SHA-1 gives 20 bytes, two hexadecimal digits each.
	 */
	private static final int HASH_LENGTH = 40;

	private final String hashValue;

	/**
	 * Private, so every instance holds 40 lower-case hexadecimal digits, from createHashCode or
	 * valueOf.
	 */
	private HashCode(String hashValue) {
		this.hashValue = hashValue;
	}

	/**
	 * Reads the stream to its end; the stream is not closed.
	 */
	public static HashCode createHashCode(InputStream in) throws IOException {
		MessageDigest digest;
		try {
			digest = MessageDigest.getInstance(ALGORITHM);
		} catch (NoSuchAlgorithmException e) {
			// every Java platform has SHA-1
			throw new IllegalStateException(e);
		}
		byte[] buffer = new byte[8192];
		// Digests in chunks, so content of any size fits in a fixed buffer.
		for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
			digest.update(buffer, 0, n);
		}
		byte[] hash = digest.digest();
		char[] text = new char[hash.length * 2];
		for (int i = 0; i < hash.length; i++) {
			// Masked because shifting a negative byte extends the sign; 0xA3 gives "a3".
			text[2 * i] = HEX[(hash[i] >> 4) & 0xf];
			text[2 * i + 1] = HEX[hash[i] & 0xf];
		}
		return new HashCode(new String(text));
	}

	/**
	 * @param hashValue a value of {@link #getHashValue()}
	 * @throws IllegalArgumentException if it is not 40 lower-case hexadecimal digits
	 */
	public static HashCode valueOf(String hashValue) {
		if (hashValue == null || hashValue.length() != HASH_LENGTH) {
			throw new IllegalArgumentException("Not a hash code: " + hashValue); //$NON-NLS-1$
		}
		for (int i = 0; i < HASH_LENGTH; i++) {
			char c = hashValue.charAt(i);
			// Upper case is refused because equals compares text exactly: "AB…" and "ab…" would be
			// unequal codes for one digest.
			if (!((c >= '0' && c <= '9') || (c >= 'a' && c <= 'f'))) {
				throw new IllegalArgumentException("Not a hash code: " + hashValue); //$NON-NLS-1$
			}
		}
		return new HashCode(hashValue);
	}

	public String getHashValue() {
		return hashValue;
	}

	@Override
	public boolean equals(Object obj) {
		// Case-sensitive, which valueOf's lower-case rule makes correct.
		return obj instanceof HashCode && ((HashCode) obj).hashValue.equals(hashValue);
	}

	@Override
	public int hashCode() {
		return hashValue.hashCode();
	}

	@Override
	public String toString() {
		return hashValue;
	}
}
