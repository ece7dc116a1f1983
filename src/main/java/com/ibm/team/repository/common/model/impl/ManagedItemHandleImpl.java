package com.ibm.team.repository.common.model.impl;

import com.ibm.team.repository.common.model.ManagedItemHandle;

import org.eclipse.emf.ecore.EClass;

/**
 * The base of handles to items that have a current state.
 */
public abstract class ManagedItemHandleImpl extends ItemHandleImpl implements ManagedItemHandle {

	/**
	 * Protected because the class is abstract; RepositoryFactoryImpl.create rejects abstract
	 * classes.
	 */
	protected ManagedItemHandleImpl(EClass eClass) {
		super(eClass);
	}
}
