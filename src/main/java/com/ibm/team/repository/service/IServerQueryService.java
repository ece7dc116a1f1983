package com.ibm.team.repository.service;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.query.IDataQuery;
import com.ibm.team.repository.common.query.IDataQueryPage;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.IItemQueryPage;
import com.ibm.team.repository.common.query.IQueryPage;

/**
 * Runs item and data queries over the repository's items. The parameters fill the query's
 * arguments in the order the query made them.
 */
public interface IServerQueryService {

	/**
	 * Pass this when the query has no arguments. The uncommitted and paged methods take Object[]
	 * rather than varargs, so a caller must hand them an array even when there is nothing to fill.
	 * One instance can be shared by every caller because an array of length zero has no element to
	 * overwrite. The varargs methods receive an empty array of their own when called without
	 * parameters.
	 */
	public static final Object[] EMPTY_PARAMETERS = new Object[0];

	/**
	 * All the items the query finds, in its order.
	 */
	IItemQueryResult queryItems(IItemQuery query, Object... parameters) throws TeamRepositoryException;

	/**
	 * All the items the query finds, in its order, without a transaction of the caller's: the
	 * query runs as {@link #queryItems(IItemQuery, Object...)} does.
	 */
	IItemQueryResult uncommittedQueryItems(IItemQuery query, Object[] parameters) throws TeamRepositoryException;

	/**
	 * All the rows the query finds, in its order.
	 */
	IDataQueryResult queryData(IDataQuery query, Object... parameters) throws TeamRepositoryException;

	/**
	 * All the rows the query finds, in its order, without a transaction of the caller's: the query
	 * runs as {@link #queryData(IDataQuery, Object...)} does.
	 */
	IDataQueryResult uncommittedQueryData(IDataQuery query, Object[] parameters) throws TeamRepositoryException;

	/**
	 * The first page of the items the query finds: up to pageSize handles. The page's token
	 * fetches the other pages of the same result.
	 */
	IItemQueryPage queryItems(IItemQuery query, Object[] parameters, int pageSize) throws TeamRepositoryException;

	/**
	 * The first page of the rows the query finds: up to pageSize rows. The page's token fetches
	 * the other pages of the same result.
	 */
	IDataQueryPage queryData(IDataQuery query, Object[] parameters, int pageSize) throws TeamRepositoryException;

	/**
	 * The page of up to pageSize items or rows from this position of the result of an earlier
	 * query: an {@link IItemQueryPage} or an {@link IDataQueryPage} as the first page was.
	 * 
	 * @throws com.ibm.team.repository.common.QueryExpiredException when the server no longer keeps
	 *             the result of the token
	 */
	IQueryPage fetchPage(UUID token, int position, int pageSize) throws TeamRepositoryException;
}
