package com.ibm.team.reports.service.rest.exceptions;

import com.ibm.rational.dataservices.exceptions.ResourceErrorMessageException;

/**
 * A query id under which no results are kept.
 */
public class InvalidQueryIdentifierException extends ResourceErrorMessageException {

	private static final long serialVersionUID = 1L;

	public InvalidQueryIdentifierException(String queryId) {
		// Answered as 400 Bad Request, with the query id as the request gave it.
		super(400, "Invalid query identifier: " + queryId);
	}
}
