package com.ibm.team.repository.common.model.impl;

import com.ibm.team.repository.common.model.UnmanagedItem;

import org.eclipse.emf.ecore.EClass;

/**
 * A state of an unmanaged item.
 */
public class UnmanagedItemImpl extends ItemImpl implements UnmanagedItem {

	/**
	 * Adds nothing to an item; the EClass given decides the item's type.
	 */
	public UnmanagedItemImpl(EClass eClass) {
		super(eClass);
	}
}
