/*
 * Stand-in for the reportable REST framework com.ibm.rational.dataservices (the maker's, not served):
 * written from the calls the reports service makes.
 */
package com.ibm.rational.dataservices.exceptions;

/**
 * A failure of a request, answered with its HTTP status and message.
 */
public class ResourceErrorMessageException extends Exception {

	private static final long serialVersionUID = 1L;

	private final int status;

	public ResourceErrorMessageException(int status, String message) {
		super(message);
		this.status = status;
	}

	public ResourceErrorMessageException(int status, String message, Throwable cause) {
		super(message, cause);
		this.status = status;
	}

	public int getStatus() {
		return status;
	}
}
