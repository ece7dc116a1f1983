package com.ibm.team.repository.common.model;

import com.ibm.team.repository.common.ISimpleItem;
import com.ibm.team.repository.common.UUID;

/**
 * The model of a simple item.
 */
public interface SimpleItem extends ManagedItem, SimpleItemHandle, ISimpleItem {

	/**
	 * The state a working copy was taken from, or null. It is not stored with the item.
	 */
	UUID getPredecessor();

	/**
	 * Sets the state the working copy came from; null means there is none.
	 */
	void setPredecessor(UUID value);
}
