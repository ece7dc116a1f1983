package com.ibm.team.repository.common.internal.marshal;

/**
 * Raised when an object cannot be written to, or read from, its serialized form.
 */
public class MarshallingException extends Exception {

	private static final long serialVersionUID = 1L;

	public MarshallingException(String message) {
		super(message);
	}

	/**
	 * Wraps the XML or runtime failure that stopped the conversion.
	 */
	public MarshallingException(String message, Throwable cause) {
		super(message, cause);
	}
}
