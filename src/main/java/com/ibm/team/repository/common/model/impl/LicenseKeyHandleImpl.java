/*
 * Identifies a licence key as a simple-item handle; its constructor only passes the model class
 * up.
 */
package com.ibm.team.repository.common.model.impl;

import com.ibm.team.repository.common.model.LicenseKeyHandle;

import org.eclipse.emf.ecore.EClass;

/**
 * A handle to a LicenseKey.
 */
public class LicenseKeyHandleImpl extends SimpleItemHandleImpl implements LicenseKeyHandle {

	public LicenseKeyHandleImpl(EClass eClass) {
		super(eClass);
	}
}
