package com.ibm.team.repository.common.model.impl;

import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.Auditable;
import com.ibm.team.repository.common.model.RepositoryPackage;

import org.eclipse.emf.ecore.EClass;

/**
 * A state of an auditable item; it names the state it was saved over.
 */
public class AuditableImpl extends ManagedItemImpl implements Auditable {

	public AuditableImpl(EClass eClass) {
		super(eClass);
	}

	public UUID getPredecessor() {
		return (UUID) eGet(RepositoryPackage.eINSTANCE.getAuditable_Predecessor());
	}

	public void setPredecessor(UUID value) {
		eSet(RepositoryPackage.eINSTANCE.getAuditable_Predecessor(), value);
	}

	public UUID getWorkingCopyPredecessor() {
		return (UUID) eGet(RepositoryPackage.eINSTANCE.getAuditable_WorkingCopyPredecessor());
	}

	/**
	 * Null when no predecessor is recorded; otherwise a handle with this item's id and the
	 * predecessor's state id, carrying this item's origin.
	 */
	public IAuditableHandle getPredecessorState() {
		UUID predecessor = getPredecessor();
		if (predecessor == null) {
			return null;
		}
		return withOrigin((IAuditableHandle) getItemType().createItemHandle(getItemId(), predecessor));
	}

	/**
	 * A working copy remembers the state it was taken from, the one whose id it keeps.
	 */
	@Override
	protected void initWorkingCopy(ItemImpl copy) {
		// Writes to the working-copy predecessor feature, not the saved predecessor, so the two
		// values stay apart.
		copy.eSet(RepositoryPackage.eINSTANCE.getAuditable_WorkingCopyPredecessor(), getStateId());
	}
}
