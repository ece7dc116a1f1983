/*
 * Handle type for change events. The constructor hands the EClass to SimpleItemHandleImpl, and all
 * other behaviour is inherited from there.
 */
package com.ibm.team.repository.common.model.impl;

import com.ibm.team.repository.common.IChangeEventHandle;

import org.eclipse.emf.ecore.EClass;

/**
 * A handle to a change event.
 */
public class ChangeEventHandleImpl extends SimpleItemHandleImpl implements IChangeEventHandle {

	public ChangeEventHandleImpl(EClass eClass) {
		super(eClass);
	}
}
