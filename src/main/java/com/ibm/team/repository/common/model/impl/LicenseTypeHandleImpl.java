/*
 * Handle for LicenseType that adds nothing to SimpleItemHandleImpl; RepositoryFactoryImpl builds
 * it for that exact class.
 */
package com.ibm.team.repository.common.model.impl;

import com.ibm.team.repository.common.model.LicenseTypeHandle;

import org.eclipse.emf.ecore.EClass;

/**
 * A handle to a LicenseType.
 */
public class LicenseTypeHandleImpl extends SimpleItemHandleImpl implements LicenseTypeHandle {

	public LicenseTypeHandleImpl(EClass eClass) {
		super(eClass);
	}
}
