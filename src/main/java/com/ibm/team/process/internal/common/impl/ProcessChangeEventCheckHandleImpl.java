/*
 * Handle type for a process change event check; it adds nothing to AuditableHandleImpl and is
 * built by ProcessFactoryImpl for the matching handle class.
 */
package com.ibm.team.process.internal.common.impl;

import com.ibm.team.process.internal.common.ProcessChangeEventCheckHandle;
import com.ibm.team.repository.common.model.impl.AuditableHandleImpl;

import org.eclipse.emf.ecore.EClass;

/**
 * A handle to an item of type ProcessChangeEventCheck.
 */
public class ProcessChangeEventCheckHandleImpl extends AuditableHandleImpl implements ProcessChangeEventCheckHandle {

	public ProcessChangeEventCheckHandleImpl(EClass eClass) {
		super(eClass);
	}
}
