/*
 * Holds a read access list's contributors and project area as EMF features. The contributor
 * feature is read back as an array and changed one handle at a time through the inherited
 * addHandle and removeHandle.
 */
package com.ibm.team.process.internal.common.impl;

import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.internal.common.ProcessPackage;
import com.ibm.team.process.internal.common.ReadAccessList;
import com.ibm.team.repository.common.IContributorHandle;

import java.util.List;

import org.eclipse.emf.ecore.EClass;

/**
 * A state of an item of type ReadAccessList.
 */
public class ReadAccessListImpl extends ProcessItemImpl implements ReadAccessList {

	public ReadAccessListImpl(EClass eClass) {
		super(eClass);
	}

	public int getProcessItemType() {
		return 9;
	}

	/**
	 * The feature's list is copied into a new array sized to fit it, so changing the returned
	 * array leaves the list as it was.
	 */
	public IContributorHandle[] getContributors() {
		List<?> values = (List<?>) eGet(ProcessPackage.eINSTANCE.getReadAccessList_InternalContributors());
		return values.toArray(new IContributorHandle[values.size()]);
	}

	/**
	 * Handles are added in array order. An empty array changes nothing, and a null array throws
	 * NullPointerException in the loop.
	 */
	public void addContributors(IContributorHandle[] contributors) {
		for (IContributorHandle contributor : contributors) {
			addHandle(ProcessPackage.eINSTANCE.getReadAccessList_InternalContributors(), contributor);
		}
	}

	public void removeContributors(IContributorHandle[] contributors) {
		for (IContributorHandle contributor : contributors) {
			removeHandle(ProcessPackage.eINSTANCE.getReadAccessList_InternalContributors(), contributor);
		}
	}

	public IProjectAreaHandle getProjectArea() {
		return (IProjectAreaHandle) eGet(ProcessPackage.eINSTANCE.getReadAccessList_ProjectArea());
	}

	public void setProjectArea(IProjectAreaHandle value) {
		eSet(ProcessPackage.eINSTANCE.getReadAccessList_ProjectArea(), handle(value));
	}
}
