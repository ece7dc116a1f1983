package com.ibm.team.process.internal.service.enterprise;

import com.ibm.team.repository.common.TeamRepositoryException;

/**
 * A process provider and consumer that cannot share a process; the status code tells why (518 the
 * provider is newer, 519 older, 520 a component without a version).
 */
public class ProcessSharingException extends TeamRepositoryException {

	/**
	 * The exception is serializable through TeamRepositoryException.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * The code is kept apart from the message so callers can tell the cases apart without parsing
	 * the text.
	 */
	private final int fStatusCode;

	public ProcessSharingException(String message, int statusCode) {
		super(message);
		fStatusCode = statusCode;
	}

	public int getStatusCode() {
		return fStatusCode;
	}
}
