/*
 * Declares the repository item type of links.
 */
package com.ibm.team.links.common;

import com.ibm.team.links.common.internal.LinksPackage;
import com.ibm.team.repository.common.IAuditable;
import com.ibm.team.repository.common.IItemType;

/**
 * A link between two items.
 */
public interface ILink extends IAuditable {

	/**
	 * Looked up by the link EClass name and the package URI, the same key as
	 * AuditableLink.ITEM_TYPE.
	 */
	IItemType ITEM_TYPE = IItemType.IRegistry.INSTANCE.getItemType(LinksPackage.eINSTANCE.getLink().getName(), LinksPackage.eNS_URI);
}
