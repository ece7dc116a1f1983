package com.ibm.team.repository.common.model;

import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.UUID;

import java.sql.Timestamp;

/**
 * The model of an item state.
 */
public interface Item extends IItem, ItemHandle {

	/**
	 * When this state was saved.
	 */
	Timestamp getModified();

	/**
	 * Who saved this state.
	 */
	IContributorHandle getModifiedBy();

	/**
	 * The read-access context the item belongs to.
	 */
	UUID getContextId();

	void setContextId(UUID value);

	/**
	 * Whether properties the reader may not see were removed from this copy.
	 */
	boolean isRedactedCopy();
}
