/*
 * Answers a bad page size with status 400 and a message that carries the rejected number.
 */
package com.ibm.team.reports.service.rest.exceptions;

import com.ibm.rational.dataservices.exceptions.ResourceErrorMessageException;

/**
 * A negative page size.
 */
public class InvalidPageSizeException extends ResourceErrorMessageException {

	private static final long serialVersionUID = 1L;

	public InvalidPageSizeException(int size) {
		super(400, "Invalid page size: " + size);
	}
}
