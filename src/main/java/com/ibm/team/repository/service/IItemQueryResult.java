package com.ibm.team.repository.service;

import com.ibm.team.repository.common.IItemHandle;

/**
 * The handles an item query found, read one after another. Close it when done.
 */
public interface IItemQueryResult {

	boolean hasNext();

	/**
	 * The next handle.
	 * 
	 * @throws java.util.NoSuchElementException when there is none
	 */
	IItemHandle nextHandle();

	/**
	 * Up to this many of the next handles; fewer at the end of the result.
	 */
	IItemHandle[] nextHandles(int count);

	/**
	 * All the handles not read yet.
	 */
	IItemHandle[] toHandleArray();

	/**
	 * Releases the result; nothing more is read from it.
	 */
	void close();
}
