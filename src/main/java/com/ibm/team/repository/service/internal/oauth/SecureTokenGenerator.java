/*
 * Turns 16 bytes from one SecureRandom, kept per generator, into a 32-digit lowercase hexadecimal
 * string.
 */
package com.ibm.team.repository.service.internal.oauth;

import java.security.SecureRandom;

/**
 * Makes unguessable tokens and secrets.
 */
public class SecureTokenGenerator {

	private final SecureRandom random = new SecureRandom();

	/**
	 * 128 random bits in 32 hexadecimal digits.
	 */
	public String getNextToken() {
		byte[] bytes = new byte[16];
		random.nextBytes(bytes);
		StringBuilder token = new StringBuilder(32);
		for (byte b : bytes) {
			// High nibble first, so byte 0x3A gives "3a"; the mask drops the sign bits that
			// shifting a negative byte carries.
			token.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
		}
		return token.toString();
	}
}
