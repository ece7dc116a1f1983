/*
 * A process container that also serves as a process provider, with its registered item type and
 * calls to add or remove iteration type handles.
 */
package com.ibm.team.process.internal.common;

import com.ibm.team.process.common.IIterationTypeHandle;
import com.ibm.team.process.common.IProcessContainer;
import com.ibm.team.process.internal.common.enterprise.IProcessProvider;
import com.ibm.team.repository.common.IItemType;

/**
 * The cached process of a remote process provider.
 */
public interface IProcessProviderCacheItem extends IProcessContainer, IProcessProviderCacheItemHandle, IProcessProvider {

	/**
	 * Looked up by the EClass name and the namespace URI that ProcessPackage defines.
	 */
	IItemType ITEM_TYPE = IItemType.IRegistry.INSTANCE.getItemType(ProcessPackage.eINSTANCE.getProcessProviderCacheItem().getName(), ProcessPackage.eNS_URI);

	void addIterationType(IIterationTypeHandle value);

	void removeIterationType(IIterationTypeHandle value);
}
