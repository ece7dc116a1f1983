/*
 * A handle typed as ReadAccessListHandle that adds nothing to AuditableHandleImpl; its constructor
 * passes the EClass up.
 */
package com.ibm.team.process.internal.common.impl;

import com.ibm.team.process.internal.common.ReadAccessListHandle;
import com.ibm.team.repository.common.model.impl.AuditableHandleImpl;

import org.eclipse.emf.ecore.EClass;

/**
 * A handle to an item of type ReadAccessList.
 */
public class ReadAccessListHandleImpl extends AuditableHandleImpl implements ReadAccessListHandle {

	public ReadAccessListHandleImpl(EClass eClass) {
		super(eClass);
	}
}
