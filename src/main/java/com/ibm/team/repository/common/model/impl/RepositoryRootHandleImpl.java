/*
 * Handle to the repository root that adds nothing to SimpleItemHandleImpl; the factory builds it
 * for that exact class.
 */
package com.ibm.team.repository.common.model.impl;

import com.ibm.team.repository.common.model.RepositoryRootHandle;

import org.eclipse.emf.ecore.EClass;

/**
 * A handle to the repository root.
 */
public class RepositoryRootHandleImpl extends SimpleItemHandleImpl implements RepositoryRootHandle {

	public RepositoryRootHandleImpl(EClass eClass) {
		super(eClass);
	}
}
