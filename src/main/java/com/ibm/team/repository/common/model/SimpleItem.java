package com.ibm.team.repository.common.model;

import com.ibm.team.repository.common.ISimpleItem;
import com.ibm.team.repository.common.UUID;

/**
 * The model of a simple item.
 */
public interface SimpleItem extends ISimpleItem {

	/**
	 * The state a working copy was taken from, or null.
	 */
	UUID getPredecessor();
}
