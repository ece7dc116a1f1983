package com.ibm.team.dashboard.service.internal.exception;

import net.oauth.OAuthException;

/**
 * A call to the storage that needs an OAuth authorization the user has not given.
 */
public class OAuthRequiredException extends OAuthException {

	private static final long serialVersionUID = 1L;

	/**
	 * As an OAuthException, it is also caught by handlers of OAuth errors in general.
	 */
	public OAuthRequiredException(String message) {
		super(message);
	}
}
