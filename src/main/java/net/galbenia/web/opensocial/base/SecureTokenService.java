package net.galbenia.web.opensocial.base;

/**
 * Makes the security tokens of the gadgets from their text.
 */
public class SecureTokenService {

	private static final SecureTokenService INSTANCE = new SecureTokenService();

	public static SecureTokenService instance() {
		return INSTANCE;
	}

	/**
	 * This wraps the text as is. No parsing or verification happens here.
	 */
	public SecureToken tokenForString(String token) {
		return new SecureToken(token);
	}
}
