package com.ibm.team.links.common;

import com.ibm.team.repository.common.IItemHandle;

/**
 * A reference of a link to an item.
 */
public interface IItemReference {

	/**
	 * A reference holds either an item or a URI, as the model in LinksPackage defines.
	 */
	IItemHandle getReferencedItem();
}
