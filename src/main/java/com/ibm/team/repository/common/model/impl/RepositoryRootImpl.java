/*
 * State of the repository root; its behaviour, including the predecessor set on working copies,
 * comes from SimpleItemImpl.
 */
package com.ibm.team.repository.common.model.impl;

import com.ibm.team.repository.common.model.RepositoryRoot;

import org.eclipse.emf.ecore.EClass;

/**
 * The repository root.
 */
public class RepositoryRootImpl extends SimpleItemImpl implements RepositoryRoot {

	public RepositoryRootImpl(EClass eClass) {
		super(eClass);
	}
}
