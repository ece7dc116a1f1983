package com.ibm.team.repository.service;

import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.TeamRepositoryException;

/**
 * Goes through the items of a list of handles, fetching them as it goes.
 */
public interface IItemServiceIterator {

	/**
	 * Whether handles are left; next() may still return null for one.
	 */
	boolean hasNext();

	/**
	 * The current state of the next handle's item, or null if it does not exist.
	 */
	IItem next() throws TeamRepositoryException;
}
