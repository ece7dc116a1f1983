package com.ibm.team.repository.common.model;

import org.eclipse.emf.ecore.EObject;

/**
 * Whether the licences allow an operation.
 */
public interface LicenseOperationCheckDTO extends EObject {

	/**
	 * One result per operation, contained in LicensesInfo2DTO.
	 */
	String getOperationId();

	void setOperationId(String value);

	boolean isAllowed();

	void setAllowed(boolean value);
}
