/*
 * Checks that LicenseUtils.computeIdForBytes gives a Base64 id that depends only on the bytes: an
 * equal copy gives the same id, one added byte a different one.
 */
package com.ibm.team.repository.service.internal.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class LicenseUtilsTest {

	@Test
	public void idIsStableBase64OfSha256() {
		byte[] key = "key jar".getBytes(StandardCharsets.UTF_8);
		String id = LicenseUtils.computeIdForBytes(key);
		// The 32 digest bytes encode to 4 * ceil(32 / 3) = 44 Base64 characters, padding included.
		assertEquals(44, id.length());
		assertEquals(id, LicenseUtils.computeIdForBytes(key.clone()));
		// SHA-256 of the empty input
		assertEquals("47DEQpj8HBSa+/TImW+5JCeuQeRkm5NMpJWZG3hSuFU=", LicenseUtils.computeIdForBytes(new byte[0]));
		assertNotEquals(id, LicenseUtils.computeIdForBytes("key jar.".getBytes(StandardCharsets.UTF_8)));
	}
}
