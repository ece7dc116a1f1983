package com.ibm.team.repository.common;

/**
 * A write refused because the server is in read-only mode.
 */
public class ReadOnlyModeException extends TeamRepositoryException {

	/**
	 * Only a message is carried here. Client data goes through the base's setData.
	 */
	private static final long serialVersionUID = 1L;

	public ReadOnlyModeException(String message) {
		super(message);
	}
}
