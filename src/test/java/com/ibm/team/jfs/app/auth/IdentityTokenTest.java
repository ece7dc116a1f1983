package com.ibm.team.jfs.app.auth;

import static org.junit.Assert.assertFalse;

import org.junit.Test;

/**
 * A token lifetime too long for int milliseconds (this JVM sets it before the class loads).
 */
public class IdentityTokenTest {

	static {
		// Set in a static block, so it is in place before IdentityToken is loaded.
		System.setProperty("com.ibm.team.jfs.app.auth.cache.token.lifetime", "3000000");
	}

	@Test
	public void longLifetimeIsNotStale() {
		assertFalse(IdentityToken.fromTokenSecret("t", "s").isStale());
	}
}
