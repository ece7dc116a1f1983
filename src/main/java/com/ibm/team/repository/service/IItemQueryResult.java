package com.ibm.team.repository.service;

import com.ibm.team.repository.common.IItemHandle;

/**
 * The handles an item query found.
 */
public interface IItemQueryResult {

	boolean hasNext();

	/**
	 * The next handle found, in the query's order.
	 */
	IItemHandle nextHandle();
}
