package com.ibm.team.repotools.commands.remote.internal;

/**
 * A server answered another status than the one a step expects.
 */
public class HttpStatusCodeAssertionFailed extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Carries only a message; no status code or response object is kept.
	 */
	public HttpStatusCodeAssertionFailed(String message) {
		super(message);
	}
}
