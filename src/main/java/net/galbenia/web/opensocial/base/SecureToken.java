package net.galbenia.web.opensocial.base;

/**
 * The security token an OpenSocial container gives a gadget, which the gadget sends back with
 * its requests (parameter <code>st</code>).
 */
public class SecureToken {

	private final String token;

	/**
	 * Package-private, so tokens are made through SecureTokenService. The text is kept as given,
	 * unchecked.
	 */
	SecureToken(String token) {
		this.token = token;
	}

	/**
	 * The token as the gadget sent it.
	 */
	public String getToken() {
		return token;
	}
}
