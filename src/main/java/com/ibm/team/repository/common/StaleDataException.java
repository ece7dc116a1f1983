package com.ibm.team.repository.common;

public class StaleDataException extends TeamRepositoryException {

	private static final long serialVersionUID = 1L;

	public StaleDataException(String message) {
		super(message);
	}
}
