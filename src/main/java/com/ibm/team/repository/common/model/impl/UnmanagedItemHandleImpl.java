/*
 * Handle for unmanaged items, built directly on ItemHandleImpl rather than the managed-item handle
 * base; the factory uses it as a fallback.
 */
package com.ibm.team.repository.common.model.impl;

import com.ibm.team.repository.common.model.UnmanagedItemHandle;

import org.eclipse.emf.ecore.EClass;

/**
 * A handle to an unmanaged item.
 */
public class UnmanagedItemHandleImpl extends ItemHandleImpl implements UnmanagedItemHandle {

	public UnmanagedItemHandleImpl(EClass eClass) {
		super(eClass);
	}
}
