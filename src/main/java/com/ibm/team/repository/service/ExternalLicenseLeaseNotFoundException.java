package com.ibm.team.repository.service;

import com.ibm.team.repository.common.TeamRepositoryException;

/**
 * The external provider knows no licence lease of the id.
 */
public class ExternalLicenseLeaseNotFoundException extends TeamRepositoryException {

	/**
	 * Fixed, so serialized instances stay readable while the class keeps its form.
	 */
	private static final long serialVersionUID = 1L;

	public ExternalLicenseLeaseNotFoundException(String message) {
		super(message);
	}
}
