package com.ibm.team.repository.common.model.impl;

import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.RepositoryPackage;
import com.ibm.team.repository.common.model.SimpleItem;

import org.eclipse.emf.ecore.EClass;

/**
 * A state of a simple item. Its predecessor is only known to working copies.
 */
public class SimpleItemImpl extends ManagedItemImpl implements SimpleItem {

	public SimpleItemImpl(EClass eClass) {
		super(eClass);
	}

	/**
	 * Only working copies carry a predecessor, so this can be null for other states.
	 */
	public UUID getPredecessor() {
		return (UUID) eGet(RepositoryPackage.eINSTANCE.getSimpleItem_Predecessor());
	}

	public void setPredecessor(UUID value) {
		eSet(RepositoryPackage.eINSTANCE.getSimpleItem_Predecessor(), value);
	}

	/**
	 * A working copy remembers the state it was taken from, the one whose id it keeps.
	 */
	@Override
	protected void initWorkingCopy(ItemImpl copy) {
		// The copy's predecessor becomes this state's id, so the copy can name the state it was
		// taken from.
		copy.eSet(RepositoryPackage.eINSTANCE.getSimpleItem_Predecessor(), getStateId());
	}
}
