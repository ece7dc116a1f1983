/*
 * Makes and checks item identifiers. generate packs the two longs of a random java.util.UUID into
 * 16 bytes and encodes them as unpadded URL-safe base64 behind an underscore, and valueOf accepts
 * only strings of that shape. Equality, hashing and ordering all use the string alone.
 */
package com.ibm.team.repository.common;

import java.nio.ByteBuffer;
import java.util.Base64;

/**
 * The identifier of items, states and contents: 128 random bits, written as an underscore and
 * 22 URL-safe base64 characters.
 */
public final class UUID implements Comparable<UUID> {

	private final String uuidValue;

	private UUID(String uuidValue) {
		this.uuidValue = uuidValue;
	}

	public static UUID generate() {
		java.util.UUID random = java.util.UUID.randomUUID();
		ByteBuffer bytes = ByteBuffer.allocate(16);
		// The most significant long goes first, big-endian. 16 bytes is 128 bits, and at 6 bits
		// per character that rounds up to 22 characters without padding, or 23 with the
		// underscore.
		bytes.putLong(random.getMostSignificantBits()).putLong(random.getLeastSignificantBits());
		return new UUID('_' + Base64.getUrlEncoder().withoutPadding().encodeToString(bytes.array()));
	}

	public static UUID valueOf(String uuidValue) {
		if (uuidValue == null || uuidValue.length() != 23 || uuidValue.charAt(0) != '_') {
			throw new IllegalArgumentException("Not a UUID: " + uuidValue); //$NON-NLS-1$
		}
		// The string is decoded only to validate it and the bytes are discarded. A character
		// outside the URL-safe alphabet makes the decoder throw IllegalArgumentException.
		Base64.getUrlDecoder().decode(uuidValue.substring(1));
		return new UUID(uuidValue);
	}

	public String getUuidValue() {
		return uuidValue;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof UUID && ((UUID) obj).uuidValue.equals(uuidValue);
	}

	@Override
	public int hashCode() {
		return uuidValue.hashCode();
	}

	/**
	 * Orders UUIDs by their string forms.
	 */
	public int compareTo(UUID other) {
		return uuidValue.compareTo(other.uuidValue);
	}

	@Override
	public String toString() {
		return uuidValue;
	}
}
