/*
 * Implements a version handle on top of the repository's auditable handle; the factory creates it
 * with the version-handle class.
 */
package com.ibm.team.repository.service.internal.vvc.vvcmodel.impl;

import com.ibm.team.repository.common.model.impl.AuditableHandleImpl;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.VersionHandle;

import org.eclipse.emf.ecore.EClass;

/**
 * A handle to a version.
 */
public class VersionHandleImpl extends AuditableHandleImpl implements VersionHandle {

	public VersionHandleImpl(EClass eClass) {
		super(eClass);
	}
}
