package com.ibm.team.process.common;

import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;

/**
 * The items an operation saved and deleted.
 */
public interface IItemChangeReport {

	IItem[] getUpdated();

	IItemHandle[] getDeleted();

	void addUpdated(IItem item);

	void addUpdated(IItem[] items);

	void addDeleted(IItemHandle item);
}
