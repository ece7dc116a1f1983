package com.ibm.team.repository.common.model.impl;

import com.ibm.team.repository.common.model.ContributorDetailsHandle;

import org.eclipse.emf.ecore.EClass;

/**
 * A handle to the details of a contributor.
 */
public class ContributorDetailsHandleImpl extends AuditableHandleImpl implements ContributorDetailsHandle {

	/**
	 * Adds nothing to an auditable handle. The model class given fixes its item type.
	 */
	public ContributorDetailsHandleImpl(EClass eClass) {
		super(eClass);
	}
}
