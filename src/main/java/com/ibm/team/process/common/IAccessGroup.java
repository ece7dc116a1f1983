package com.ibm.team.process.common;

import com.ibm.team.process.internal.common.ProcessPackage;
import com.ibm.team.repository.common.IAuditable;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.UUID;

/**
 * A group of contributors with its own read-access context.
 */
public interface IAccessGroup extends IAuditable, IAccessGroupHandle {

	/**
	 * The read-access contexts of a process area: that of its members, and that of the members
	 * of its team area hierarchy.
	 */
	enum ReadAccessContextType {
		MEMBERS, SUB_HIERARCHY
	}

	IItemType ITEM_TYPE = IItemType.IRegistry.INSTANCE.getItemType(ProcessPackage.eINSTANCE.getAccessGroup().getName(), ProcessPackage.eNS_URI);

	String getName();

	void setName(String value);

	/**
	 * @return the application the group belongs to
	 */
	String getOwningApplicationKey();

	/**
	 * Adds the read access context of the kind of a process area to the group.
	 */
	void add(IProcessAreaHandle processArea, ReadAccessContextType type);

	UUID getGroupContextId();

	void setGroupContextId(UUID value);
}
