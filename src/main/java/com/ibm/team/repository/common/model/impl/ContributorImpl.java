package com.ibm.team.repository.common.model.impl;

import com.ibm.team.repository.common.model.Contributor;

import org.eclipse.emf.ecore.EClass;

/**
 * A state of a contributor.
 */
public class ContributorImpl extends AuditableImpl implements Contributor {

	public ContributorImpl(EClass eClass) {
		super(eClass);
	}
}
