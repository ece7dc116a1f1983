/*
 * Reports a request that names a field the model does not have, as a 400 error whose message names
 * that field.
 */
package com.ibm.team.reports.service.rest.exceptions;

import com.ibm.rational.dataservices.exceptions.ResourceErrorMessageException;

/**
 * A field the model does not have.
 */
public class InvalidFieldException extends ResourceErrorMessageException {

	private static final long serialVersionUID = 1L;

	public InvalidFieldException(String field) {
		super(400, "Invalid field: " + field);
	}
}
