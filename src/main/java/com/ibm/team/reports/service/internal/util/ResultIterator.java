/*
 * Runs an item query in the constructor and hands out the handles it finds, one at a time, until
 * close drops the result.
 */
package com.ibm.team.reports.service.internal.util;

import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.service.IItemQueryResult;
import com.ibm.team.repository.service.IServerQueryService;

/**
 * The handles an item query finds, run when the iterator is made.
 */
public class ResultIterator {

	private IItemQueryResult result;

	public ResultIterator(IServerQueryService queryService, IItemQuery query, Object[] parameters) throws TeamRepositoryException {
		result = queryService.queryItems(query, parameters);
	}

	public boolean hasNext() {
		// After close, result is null, so hasNext returns false instead of failing.
		return result != null && result.hasNext();
	}

	public IItemHandle next() {
		// Call this only after hasNext has returned true; after close it throws
		// NullPointerException.
		return result.nextHandle();
	}

	public void close() {
		result = null;
	}
}
