/*
 * Concrete handle for simple items that adds nothing to ManagedItemHandleImpl; the factory uses it
 * for simple-item handles without their own implementation.
 */
package com.ibm.team.repository.common.model.impl;

import com.ibm.team.repository.common.model.SimpleItemHandle;

import org.eclipse.emf.ecore.EClass;

/**
 * A handle to a simple item.
 */
public class SimpleItemHandleImpl extends ManagedItemHandleImpl implements SimpleItemHandle {

	public SimpleItemHandleImpl(EClass eClass) {
		super(eClass);
	}
}
