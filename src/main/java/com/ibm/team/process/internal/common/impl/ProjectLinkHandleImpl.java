package com.ibm.team.process.internal.common.impl;

import com.ibm.team.process.common.IProjectLinkHandle;
import com.ibm.team.repository.common.model.impl.AuditableHandleImpl;

import org.eclipse.emf.ecore.EClass;

/**
 * A handle to an item of type ProjectLink.
 */
public class ProjectLinkHandleImpl extends AuditableHandleImpl implements IProjectLinkHandle {

	/**
	 * The handle keeps no state of its own; the EClass goes straight to the auditable handle base.
	 */
	public ProjectLinkHandleImpl(EClass eClass) {
		super(eClass);
	}
}
