package com.ibm.team.repository.common.query;

import com.ibm.team.repository.common.IItemHandle;

import java.util.List;

/**
 * One page of the result of an item query.
 */
public interface IItemQueryPage extends IQueryPage {

	/**
	 * The handles of the items on this page, in the query's order.
	 */
	List<IItemHandle> getItemHandles();
}
