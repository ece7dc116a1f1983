/*
 * Answers a bad page position with status 400 and a message that carries the rejected number.
 */
package com.ibm.team.reports.service.rest.exceptions;

import com.ibm.rational.dataservices.exceptions.ResourceErrorMessageException;

/**
 * A negative page position.
 */
public class InvalidPagePositionException extends ResourceErrorMessageException {

	private static final long serialVersionUID = 1L;

	public InvalidPagePositionException(int position) {
		super(400, "Invalid page position: " + position);
	}
}
