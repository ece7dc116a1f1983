package com.ibm.team.reports.service.rest.exceptions;

import com.ibm.rational.dataservices.exceptions.ResourceErrorMessageException;

/**
 * A resource path that does not name type, field and value.
 */
public class InvalidResourceException extends ResourceErrorMessageException {

	private static final long serialVersionUID = 1L;

	public InvalidResourceException(String resource) {
		// Answered as 400 Bad Request, with the resource path as the request gave it.
		super(400, "Invalid resource: " + resource);
	}
}
