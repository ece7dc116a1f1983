package com.ibm.team.fulltext.common;

/**
 * A failure of the full-text index or query.
 */
public class FulltextException extends Exception {

	private static final long serialVersionUID = 1L;

	public FulltextException(String message) {
		super(message);
	}

	public FulltextException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * The message becomes the cause's toString, or null without a cause.
	 */
	public FulltextException(Throwable cause) {
		super(cause);
	}
}
