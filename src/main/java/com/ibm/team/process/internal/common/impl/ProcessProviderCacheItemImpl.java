/*
 * Holds a cached process provider, a process container with a list of iteration type handles, a
 * status code and message, and a reference count. The count, the status code and the message are
 * found by feature name on this object's EClass. A count or code that was never set reads as zero.
 */
package com.ibm.team.process.internal.common.impl;

import com.ibm.team.process.common.IIterationTypeHandle;
import com.ibm.team.process.internal.common.ProcessPackage;
import com.ibm.team.process.internal.common.ProcessProviderCacheItem;

import java.util.List;

import org.eclipse.emf.ecore.EClass;

/**
 * A state of an item of type ProcessProviderCacheItem.
 */
public class ProcessProviderCacheItemImpl extends ProcessContainerImpl implements ProcessProviderCacheItem {

	public ProcessProviderCacheItemImpl(EClass eClass) {
		super(eClass);
	}

	public int getProcessItemType() {
		// Type code that sets cache items apart from the other process item classes here.
		return 4;
	}

	public IIterationTypeHandle[] getIterationTypes() {
		List<?> values = (List<?>) eGet(ProcessPackage.eINSTANCE.getProcessProviderCacheItem_IterationTypes());
		return values.toArray(new IIterationTypeHandle[values.size()]);
	}

	public void addIterationType(IIterationTypeHandle value) {
		addHandle(ProcessPackage.eINSTANCE.getProcessProviderCacheItem_IterationTypes(), value);
	}

	public void removeIterationType(IIterationTypeHandle value) {
		removeHandle(ProcessPackage.eINSTANCE.getProcessProviderCacheItem_IterationTypes(), value);
	}

	private int getReferenceCount() {
		// A null count reads as 0, so a fresh item starts unreferenced.
		Integer count = (Integer) eGet(eClass().getEStructuralFeature("referenceCount")); //$NON-NLS-1$
		return count == null ? 0 : count.intValue();
	}

	public int getStatusCode() {
		Object value = eGet(eClass().getEStructuralFeature("statusCode")); //$NON-NLS-1$
		return value == null ? 0 : ((Integer) value).intValue();
	}

	public void setStatusCode(int value) {
		eSet(eClass().getEStructuralFeature("statusCode"), Integer.valueOf(value)); //$NON-NLS-1$
	}

	public String getStatusMessage() {
		return (String) eGet(eClass().getEStructuralFeature("statusMessage")); //$NON-NLS-1$
	}

	public void setStatusMessage(String value) {
		eSet(eClass().getEStructuralFeature("statusMessage"), value); //$NON-NLS-1$
	}

	public void incrementReferenceCount() {
		// A read-modify-write of the stored count: a fresh item goes from 0 to 1, and a following
		// decrement brings it back to 0.
		eSet(eClass().getEStructuralFeature("referenceCount"), Integer.valueOf(getReferenceCount() + 1)); //$NON-NLS-1$
	}

	public void decrementReferenceCount() {
		eSet(eClass().getEStructuralFeature("referenceCount"), Integer.valueOf(getReferenceCount() - 1)); //$NON-NLS-1$
	}

	public boolean isNotReferenced() {
		// True at zero and below, so a count decremented past zero still reads as not referenced.
		return getReferenceCount() <= 0;
	}
}
