package com.ibm.team.jfs.app.oauth;

import net.oauth.OAuthException;

/**
 * Implicit OAuth keys: the consumer keys the server's own components sign their requests with,
 * on behalf of a user.
 */
public interface IOAuthImplicitKeyService {

	/**
	 * The consumer key and secret of a component, made the first time they are asked for; the
	 * user must exist.
	 */
	KeyAndSecret getKeyAndSecret(String componentId, String userId) throws OAuthException;

	/**
	 * A new access token of the consumer for the user, whose secret is the consumer secret.
	 */
	String getAccessToken(String consumerKey, String userId) throws OAuthException;

	/**
	 * A consumer key and its secret.
	 */
	public static class KeyAndSecret {
		/**
		 * These are public final fields, read directly. The pair cannot change once made.
		 */
		public final String key;
		public final String secret;

		public KeyAndSecret(String key, String secret) {
			this.key = key;
			this.secret = secret;
		}
	}
}
