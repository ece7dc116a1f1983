/*
 * Repository exception constructed from a message alone; it adds no fields.
 */
package com.ibm.team.repository.common;

public class QueryExpiredException extends TeamRepositoryException {

	private static final long serialVersionUID = 1L;

	public QueryExpiredException(String message) {
		super(message);
	}
}
