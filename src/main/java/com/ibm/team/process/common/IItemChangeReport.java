package com.ibm.team.process.common;

import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;

/**
 * The items an operation saved and deleted.
 */
public interface IItemChangeReport {

	/**
	 * Handles to the items deleted.
	 */
	IItemHandle[] getDeletedProcessItems();

	/**
	 * Saved items are recorded whole; deleted ones only by handle.
	 */
	void addUpdated(IItem item);

	void addUpdated(IItem[] items);

	void addDeleted(IItemHandle item);
}
