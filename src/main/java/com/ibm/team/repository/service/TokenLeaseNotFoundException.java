package com.ibm.team.repository.service;

import com.ibm.team.repository.common.TeamRepositoryException;

/**
 * The external provider knows no token lease of the id.
 */
public class TokenLeaseNotFoundException extends TeamRepositoryException {

	/**
	 * Fixed at 1; change it only when the serialized form changes.
	 */
	private static final long serialVersionUID = 1L;

	public TokenLeaseNotFoundException(String message) {
		super(message);
	}
}
