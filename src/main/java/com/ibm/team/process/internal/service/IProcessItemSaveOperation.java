package com.ibm.team.process.internal.service;

import com.ibm.team.process.common.IProcessItem;

/**
 * An operation that saves process items.
 */
public interface IProcessItemSaveOperation {

	/**
	 * @return the items the operation saved, in the order it saved them
	 */
	IProcessItem[] getSavedItems();
}
