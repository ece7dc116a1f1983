package com.ibm.team.repository.common.model.impl;

import com.ibm.team.repository.common.model.ManagedItem;
import com.ibm.team.repository.common.model.RepositoryPackage;

import org.eclipse.emf.ecore.EClass;

/**
 * The base of the states of items that have a current state.
 */
public abstract class ManagedItemImpl extends ItemImpl implements ManagedItem {

	protected ManagedItemImpl(EClass eClass) {
		super(eClass);
	}

	public boolean isNewItem() {
		// Read through the package's feature literal, not by name; unboxing throws
		// NullPointerException if the feature yields null.
		return ((Boolean) eGet(RepositoryPackage.eINSTANCE.getManagedItem_NewItem())).booleanValue();
	}
}
