/*
 * Identifies a floating-licence lease as a simple-item handle; the constructor only passes its
 * model class up and adds no state.
 */
package com.ibm.team.repository.common.model.impl;

import com.ibm.team.repository.common.model.FloatingLicenseLeaseHandle;

import org.eclipse.emf.ecore.EClass;

/**
 * A handle to a FloatingLicenseLease.
 */
public class FloatingLicenseLeaseHandleImpl extends SimpleItemHandleImpl implements FloatingLicenseLeaseHandle {

	public FloatingLicenseLeaseHandleImpl(EClass eClass) {
		super(eClass);
	}
}
