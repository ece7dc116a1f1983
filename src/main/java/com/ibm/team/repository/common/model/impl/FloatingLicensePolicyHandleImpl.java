/*
 * Identifies a floating-licence policy as a simple-item handle; the constructor only passes its
 * model class up and adds no state.
 */
package com.ibm.team.repository.common.model.impl;

import com.ibm.team.repository.common.model.FloatingLicensePolicyHandle;

import org.eclipse.emf.ecore.EClass;

/**
 * A handle to a FloatingLicensePolicy.
 */
public class FloatingLicensePolicyHandleImpl extends SimpleItemHandleImpl implements FloatingLicensePolicyHandle {

	public FloatingLicensePolicyHandleImpl(EClass eClass) {
		super(eClass);
	}
}
