/*
 * Extends LicenseNotGrantedException, so any handler catching that type also catches these
 * refusals, which carry only the given message.
 */
package com.ibm.team.repository.service;

import com.ibm.team.repository.common.LicenseNotGrantedException;

/**
 * The external licence provider refused a licence.
 */
public class ExternalLicenseNotGrantedException extends LicenseNotGrantedException {

	private static final long serialVersionUID = 1L;

	public ExternalLicenseNotGrantedException(String message) {
		super(message);
	}
}
