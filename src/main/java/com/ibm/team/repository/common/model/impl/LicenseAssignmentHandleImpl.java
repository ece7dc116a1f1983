/*
 * Identifies a licence assignment as a simple-item handle; the constructor only passes its model
 * class up and adds no state.
 */
package com.ibm.team.repository.common.model.impl;

import com.ibm.team.repository.common.model.LicenseAssignmentHandle;

import org.eclipse.emf.ecore.EClass;

/**
 * A handle to a LicenseAssignment.
 */
public class LicenseAssignmentHandleImpl extends SimpleItemHandleImpl implements LicenseAssignmentHandle {

	public LicenseAssignmentHandleImpl(EClass eClass) {
		super(eClass);
	}
}
