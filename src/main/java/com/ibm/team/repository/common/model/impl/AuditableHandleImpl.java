/*
 * Handle type for auditable items. Its constructor passes the EClass up to ManagedItemHandleImpl,
 * which supplies everything else it does.
 */
package com.ibm.team.repository.common.model.impl;

import com.ibm.team.repository.common.model.AuditableHandle;

import org.eclipse.emf.ecore.EClass;

/**
 * A handle to an auditable item.
 */
public class AuditableHandleImpl extends ManagedItemHandleImpl implements AuditableHandle {

	public AuditableHandleImpl(EClass eClass) {
		super(eClass);
	}
}
