package com.ibm.team.repository.common.transport;

import java.io.IOException;

/**
 * Raised when a request asks for a representation the server cannot produce; answered with 406.
 */
public class UnacceptableMediaException extends IOException {

	private static final long serialVersionUID = 1L;

	/**
	 * An IOException, so methods that already throw IOException can raise it undeclared.
	 */
	public UnacceptableMediaException(String message) {
		super(message);
	}
}
