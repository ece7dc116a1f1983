package com.ibm.team.reports.service.rest.exceptions;

import com.ibm.rational.dataservices.exceptions.ResourceErrorMessageException;

/**
 * An attribute type with no XML schema type.
 */
public class UnsupportedDataTypeException extends ResourceErrorMessageException {

	private static final long serialVersionUID = 1L;

	public UnsupportedDataTypeException(String dataType) {
		// Answered as 400 Bad Request, naming the data type that has no schema type.
		super(400, "Unsupported data type: " + dataType);
	}
}
