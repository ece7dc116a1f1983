package com.ibm.team.repository.common.transport;

/**
 * Raised when a request is malformed; answered with 400.
 */
public class BadRequestException extends RuntimeException {

	/**
	 * Only one serialized form of this class is kept.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Unchecked, so it passes through methods that declare no exceptions.
	 */
	public BadRequestException(String message) {
		super(message);
	}
}
