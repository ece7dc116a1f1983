package com.ibm.team.process.internal.common.impl;

import com.ibm.team.process.common.IAccessGroupHandle;
import com.ibm.team.repository.common.model.impl.AuditableHandleImpl;

import org.eclipse.emf.ecore.EClass;

/**
 * A handle to an item of type AccessGroup.
 */
public class AccessGroupHandleImpl extends AuditableHandleImpl implements IAccessGroupHandle {

	/**
	 * Adds nothing to the auditable handle beyond being the AccessGroup handle type.
	 */
	public AccessGroupHandleImpl(EClass eClass) {
		super(eClass);
	}
}
