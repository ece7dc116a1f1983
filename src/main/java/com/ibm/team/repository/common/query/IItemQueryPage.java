package com.ibm.team.repository.common.query;

import com.ibm.team.repository.common.IItemHandle;

import java.util.List;

/**
 * One page of the result of an item query.
 */
public interface IItemQueryPage extends IQueryPage {

	/**
	 * The {@link IItemHandle handles} of the items on this page, in the query's order; a raw list,
	 * so callers may add them to lists of the handle type they queried for.
	 */
	List getItemHandles();
}
