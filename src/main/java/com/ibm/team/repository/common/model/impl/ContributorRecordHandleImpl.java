/*
 * Names the contributor record type as an auditable handle; the constructor only passes its model
 * class up and adds no state or behaviour.
 */
package com.ibm.team.repository.common.model.impl;

import com.ibm.team.repository.common.model.ContributorRecordHandle;

import org.eclipse.emf.ecore.EClass;

/**
 * A handle to a contributor record.
 */
public class ContributorRecordHandleImpl extends AuditableHandleImpl implements ContributorRecordHandle {

	public ContributorRecordHandleImpl(EClass eClass) {
		super(eClass);
	}
}
