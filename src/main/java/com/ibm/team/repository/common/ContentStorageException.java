package com.ibm.team.repository.common;

/**
 * A failure to store, find or read content in the repository's content storage.
 */
public class ContentStorageException extends TeamRepositoryException {

	private static final long serialVersionUID = 1L;

	public ContentStorageException(String message) {
		super(message);
	}

	/**
	 * Keeps the underlying failure as the cause.
	 */
	public ContentStorageException(String message, Throwable cause) {
		super(message, cause);
	}
}
