/*
 * Item interface for report content stored under three strings, a type, a key and a sub-key, with
 * the content as a separate reference.
 */
package com.ibm.team.reports.common;

import com.ibm.team.reports.common.internal.ReportsPackage;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.ISimpleItem;
import com.ibm.team.repository.common.UUID;

/**
 * Content stored for the reports under a type, a key and a sub-key.
 */
public interface IStorageNode extends ISimpleItem {

	/**
	 * Resolved from the StorageNode class name and the namespace URI that ReportsPackage defines.
	 */
	IItemType ITEM_TYPE = IItemType.IRegistry.INSTANCE.getItemType(ReportsPackage.eINSTANCE.getStorageNode().getName(), ReportsPackage.eNS_URI);

	void setContextId(UUID contextId);

	String getType();

	void setType(String type);

	String getKey();

	void setKey(String key);

	String getSubKey();

	void setSubKey(String subKey);

	IContent getContent();

	void setContent(IContent content);
}
