/*
 * Declares the list of contributors allowed to read a project area, tied to that area, which
 * points back to it through its read access list handle.
 */
package com.ibm.team.process.common;

import com.ibm.team.process.internal.common.ProcessPackage;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItemType;

/**
 * The contributors who may read a project area.
 */
public interface IReadAccessList extends IProcessItem, IReadAccessListHandle {

	IItemType ITEM_TYPE = IItemType.IRegistry.INSTANCE.getItemType(ProcessPackage.eINSTANCE.getReadAccessList().getName(), ProcessPackage.eNS_URI);

	/**
	 * A getter only: this interface declares no method to add or remove contributors.
	 */
	IContributorHandle[] getContributors();

	IProjectAreaHandle getProjectArea();

	void setProjectArea(IProjectAreaHandle value);
}
