/*
 * Adapts a ResultIterator over an item query, run through the server query service with the given
 * parameters, to IResultIterator by passing hasNext, next and close straight through.
 */
package com.ibm.team.reports.service.rest.internal.util;

import com.ibm.team.reports.service.internal.util.ResultIterator;
import com.ibm.team.reports.service.rest.IResultIterator;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.service.IServerQueryService;

/**
 * Iterates over the handles an item query finds.
 */
public class ItemQueryResultIterator implements IResultIterator<IItemHandle> {

	private final ResultIterator results;

	public ItemQueryResultIterator(IServerQueryService queryService, IItemQuery query, Object[] parameters) throws TeamRepositoryException {
		// Any TeamRepositoryException that ResultIterator raises while starting the query
		// propagates out of this constructor.
		results = new ResultIterator(queryService, query, parameters);
	}

	public boolean hasNext() {
		return results.hasNext();
	}

	public IItemHandle next() {
		return results.next();
	}

	public void close() {
		results.close();
	}
}
