package com.ibm.team.process.common.service;

import com.ibm.team.repository.common.TeamRepositoryException;

/**
 * Thrown when process data to be saved is not valid.
 */
public class ProcessDataValidationException extends TeamRepositoryException {

	/**
	 * The serialization version stays fixed at 1L.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Use this for a plain validation message; the other constructor wraps an underlying failure
	 * as its cause.
	 */
	public ProcessDataValidationException(String message) {
		super(message);
	}

	public ProcessDataValidationException(Throwable cause) {
		super(cause);
	}
}
