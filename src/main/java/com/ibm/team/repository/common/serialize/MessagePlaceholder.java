package com.ibm.team.repository.common.serialize;

/**
 * An error whose message is meant for the user as it stands: it is sent without a trace and not
 * logged.
 */
public class MessagePlaceholder extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Only a message is kept; no constructor takes a cause.
	 */
	public MessagePlaceholder(String message) {
		super(message);
	}
}
