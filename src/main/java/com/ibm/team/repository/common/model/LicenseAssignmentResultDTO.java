/*
 * EMF data object carrying the outcome of a licence assignment as an int status and a message,
 * also exposed as an ILicenseAssignmentResult.
 */
package com.ibm.team.repository.common.model;

import com.ibm.team.repository.common.ILicenseAssignmentResult;

import org.eclipse.emf.ecore.EObject;

/**
 * The outcome of a licence assignment.
 */
public interface LicenseAssignmentResultDTO extends EObject, ILicenseAssignmentResult {

	int getStatus();

	void setStatus(int value);

	String getMessage();

	void setMessage(String value);
}
