/*
 * Handle type for a process definition; it adds nothing to AuditableHandleImpl and is built by
 * ProcessFactoryImpl for the definition handle class.
 */
package com.ibm.team.process.internal.common.impl;

import com.ibm.team.process.common.IProcessDefinitionHandle;
import com.ibm.team.repository.common.model.impl.AuditableHandleImpl;

import org.eclipse.emf.ecore.EClass;

/**
 * A handle to an item of type ProcessDefinition.
 */
public class ProcessDefinitionHandleImpl extends AuditableHandleImpl implements IProcessDefinitionHandle {

	public ProcessDefinitionHandleImpl(EClass eClass) {
		super(eClass);
	}
}
