package com.ibm.team.repository.common.model;

import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.UUID;

import java.sql.Timestamp;
import java.util.Date;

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

	/**
	 * Stored with the item. Unlike workingCopy, complete and redactedCopy, contextId is not a
	 * transient attribute.
	 */
	void setContextId(UUID value);

	/**
	 * Whether properties the reader may not see were removed from this copy.
	 */
	boolean isRedactedCopy();

	/**
	 * Asks a save that honours it to give the new state this modified time; not stored.
	 */
	void setRequestedModified(Timestamp value);

	/**
	 * Reads back the modified time requested for the next save.
	 */
	Timestamp getRequestedModified();

	/**
	 * Asks a save that honours it to give the new state this state id; not stored.
	 */
	void setRequestedStateId(UUID value);

	/**
	 * Reads back the state id requested for the next save.
	 */
	UUID getRequestedStateId();

	/**
	 * The value of the named property, or null if the item has no such property.
	 */
	Object getPropertyValue(String property);
}
