/*
 * Handle to a DevelopmentLine item; it adds no members of its own and takes all behaviour from
 * AuditableHandleImpl.
 */
package com.ibm.team.process.internal.common.impl;

import com.ibm.team.process.common.IDevelopmentLineHandle;
import com.ibm.team.repository.common.model.impl.AuditableHandleImpl;

import org.eclipse.emf.ecore.EClass;

/**
 * A handle to an item of type DevelopmentLine.
 */
public class DevelopmentLineHandleImpl extends AuditableHandleImpl implements IDevelopmentLineHandle {

	public DevelopmentLineHandleImpl(EClass eClass) {
		super(eClass);
	}
}
