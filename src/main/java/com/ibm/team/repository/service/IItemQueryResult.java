package com.ibm.team.repository.service;

import com.ibm.team.repository.common.IItemHandle;

/**
 * The handles an item query found, read in batches.
 */
public interface IItemQueryResult {

	/**
	 * Whether handles are left to read.
	 */
	boolean hasNext();

	IItemHandle nextHandle();

	/**
	 * The next handles, at most max of them.
	 */
	IItemHandle[] nextHandles(int max);

	/**
	 * Ends the reading; no handles are left after it.
	 */
	void close();
}
