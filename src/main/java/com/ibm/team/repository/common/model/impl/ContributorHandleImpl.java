/*
 * Handle type for contributors. It adds nothing beyond passing its EClass to AuditableHandleImpl.
 */
package com.ibm.team.repository.common.model.impl;

import com.ibm.team.repository.common.model.ContributorHandle;

import org.eclipse.emf.ecore.EClass;

/**
 * A handle to a contributor.
 */
public class ContributorHandleImpl extends AuditableHandleImpl implements ContributorHandle {

	public ContributorHandleImpl(EClass eClass) {
		super(eClass);
	}
}
