package com.ibm.team.reports.service.rest.exceptions;

import com.ibm.rational.dataservices.exceptions.ResourceErrorMessageException;

/**
 * A class to report has no item or helper type.
 */
public class AbstractTypeException extends ResourceErrorMessageException {

	private static final long serialVersionUID = 1L;

	public AbstractTypeException(String namespace, String name) {
		// Answered as 400 Bad Request, the class named as namespace, a dot, then name.
		super(400, "The class " + namespace + "." + name + " has no type to report");
	}
}
