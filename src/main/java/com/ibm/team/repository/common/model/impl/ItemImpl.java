/*
 * Base for full item states: unlike a bare handle it reports full state, reads any model property
 * by name, derives item and state handles, and makes working copies. Handles and copies it creates
 * carry this object's origin through withOrigin. Two plain fields hold a requested modified time
 * and state id, and because they sit outside the model features, copies do not carry them.
 */
package com.ibm.team.repository.common.model.impl;

import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.Item;
import com.ibm.team.repository.common.model.RepositoryPackage;

import java.sql.Timestamp;
import java.util.Date;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.util.EcoreUtil;

/**
 * The base of all item states.
 */
public abstract class ItemImpl extends ItemHandleImpl implements Item {

	private Timestamp requestedModified;
	private UUID requestedStateId;

	protected ItemImpl(EClass eClass) {
		super(eClass);
	}

	@Override
	public boolean hasFullState() {
		return true;
	}

	@Override
	public IItem getFullState() {
		return this;
	}

	public boolean isPropertySet(String property) {
		EStructuralFeature feature = eClass().getEStructuralFeature(property);
		// An unknown property name returns false instead of failing; eIsSet tells a value that was
		// set apart from a default.
		return feature != null && eIsSet(feature);
	}

	public Object getPropertyValue(String property) {
		EStructuralFeature feature = eClass().getEStructuralFeature(property);
		// An unknown name gives null, the same as a feature holding null, so callers cannot tell
		// the two cases apart from the result.
		return feature == null ? null : eGet(feature);
	}

	public IItemHandle getItemHandle() {
		// Passes a null state id so the handle names the item in general rather than this state;
		// getStateHandle passes the state id instead.
		return withOrigin(getItemType().createItemHandle(getItemId(), null));
	}

	public IItemHandle getStateHandle() {
		return withOrigin(getItemType().createItemHandle(getItemId(), getStateId()));
	}

	public boolean isWorkingCopy() {
		return ((Boolean) eGet(RepositoryPackage.eINSTANCE.getItem_WorkingCopy())).booleanValue();
	}

	/**
	 * A copy of everything this state holds, changeable whatever this state is, keeping the item
	 * and state ids.
	 */
	public IItem getWorkingCopy() {
		// EcoreUtil.copy duplicates the model features, item and state ids included, but not plain
		// fields such as the requested values or origin; only origin is restored, by withOrigin
		// below.
		ItemImpl copy = EcoreUtil.copy(this);
		// Subclasses record their save information on the copy before it is flagged as a working
		// copy.
		initWorkingCopy(copy);
		copy.eSet(RepositoryPackage.eINSTANCE.getItem_WorkingCopy(), Boolean.TRUE);
		return withOrigin(copy);
	}

	/**
	 * Records in a new working copy of this item what the save of the copy needs to know about
	 * this item.
	 */
	protected void initWorkingCopy(ItemImpl copy) {
		// nothing to record for items without a current state
	}

	public boolean isComplete() {
		return ((Boolean) eGet(RepositoryPackage.eINSTANCE.getItem_Complete())).booleanValue();
	}

	public boolean isRedactedCopy() {
		return ((Boolean) eGet(RepositoryPackage.eINSTANCE.getItem_RedactedCopy())).booleanValue();
	}

	public Date modified() {
		return getModified();
	}

	public Timestamp getModified() {
		Date modified = (Date) eGet(RepositoryPackage.eINSTANCE.getItem_Modified());
		// Turns a plain Date into a Timestamp with the same millisecond time, so a Date of 1000 ms
		// becomes a Timestamp of 1000 ms; null and existing Timestamps pass through unchanged.
		return modified == null || modified instanceof Timestamp ? (Timestamp) modified : new Timestamp(modified.getTime());
	}

	public IContributorHandle getModifiedBy() {
		return (IContributorHandle) eGet(RepositoryPackage.eINSTANCE.getItem_ModifiedBy());
	}

	public UUID getContextId() {
		return (UUID) eGet(RepositoryPackage.eINSTANCE.getItem_ContextId());
	}

	public void setContextId(UUID value) {
		eSet(RepositoryPackage.eINSTANCE.getItem_ContextId(), value);
	}

	public void setRequestedModified(Timestamp value) {
		requestedModified = value;
	}

	public Timestamp getRequestedModified() {
		return requestedModified;
	}

	public void setRequestedStateId(UUID value) {
		requestedStateId = value;
	}

	public UUID getRequestedStateId() {
		return requestedStateId;
	}
}
