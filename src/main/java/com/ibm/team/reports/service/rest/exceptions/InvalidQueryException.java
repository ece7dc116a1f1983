package com.ibm.team.reports.service.rest.exceptions;

import com.ibm.rational.dataservices.exceptions.ResourceErrorMessageException;

/**
 * A filter or identifier that cannot be queried.
 */
public class InvalidQueryException extends ResourceErrorMessageException {

	private static final long serialVersionUID = 1L;

	public InvalidQueryException(String query) {
		// Answered as 400 Bad Request; the text is the condition as field, operator and value.
		super(400, "Invalid query: " + query);
	}
}
