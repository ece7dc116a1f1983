package com.ibm.team.repository.common.util;

/**
 * Base 64 encoding of bytes to ASCII bytes, and back.
 */
public class Base64 {

	private Base64() {
	}

	public static byte[] encode(byte[] data) {
		// The output has no line breaks.
		return java.util.Base64.getEncoder().encode(data);
	}

	public static byte[] decode(byte[] data) {
		// The MIME decoder skips line breaks and other characters outside the alphabet.
		return java.util.Base64.getMimeDecoder().decode(data);
	}
}
