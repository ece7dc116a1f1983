/*
 * Handle type for a process attachment; it adds nothing to AuditableHandleImpl and is built by
 * ProcessFactoryImpl for the package's attachment handle class.
 */
package com.ibm.team.process.internal.common.impl;

import com.ibm.team.process.common.IProcessAttachmentHandle;
import com.ibm.team.repository.common.model.impl.AuditableHandleImpl;

import org.eclipse.emf.ecore.EClass;

/**
 * A handle to an item of type ProcessAttachment.
 */
public class ProcessAttachmentHandleImpl extends AuditableHandleImpl implements IProcessAttachmentHandle {

	public ProcessAttachmentHandleImpl(EClass eClass) {
		super(eClass);
	}
}
