package com.ibm.team.repository.common.service;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.query.IDataQuery;
import com.ibm.team.repository.common.query.IDataQueryPage;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.IItemQueryPage;
import com.ibm.team.repository.common.query.IQueryPage;

/**
 * Runs item and data queries page by page. The parameters fill the query's arguments in the order
 * the query made them.
 */
public interface IQueryService {

	/**
	 * Pass this when the query made no arguments. It has length 0, so one shared array serves
	 * every call.
	 */
	public static final Object[] EMPTY_PARAMETERS = new Object[0];

	/**
	 * The first page of the items the query finds; its token fetches the other pages.
	 */
	IItemQueryPage queryItems(IItemQuery query, Object[] parameters, int pageSize) throws TeamRepositoryException;

	/**
	 * The first page of the rows the query finds; its token fetches the other pages.
	 */
	IDataQueryPage queryData(IDataQuery query, Object[] parameters, int pageSize) throws TeamRepositoryException;

	/**
	 * The page of up to pageSize items or rows from this position of an earlier query's result.
	 */
	IQueryPage fetchPage(UUID token, int position, int pageSize) throws TeamRepositoryException;
}
