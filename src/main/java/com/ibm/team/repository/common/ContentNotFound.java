/*
 * Checked repository exception built from a message alone; it adds no state.
 */
package com.ibm.team.repository.common;

public class ContentNotFound extends TeamRepositoryException {

	private static final long serialVersionUID = 1L;

	public ContentNotFound(String message) {
		super(message);
	}
}
