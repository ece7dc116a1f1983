package com.ibm.team.reports.service.rest;

import com.ibm.team.links.common.service.ILinkService;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.IServerDescriptionService;
import com.ibm.team.repository.service.IServerQueryService;
import com.ibm.team.repository.service.ITransactionService;
import com.ibm.team.repository.service.internal.IInternalRepositoryItemService;

/**
 * Keeps the results of the reportable resources' queries under a query id, one list of handles
 * per resource type, so that they are read page by page; and hands the resources the services
 * they read the repository with.
 */
public interface IResourceService {

	/**
	 * Keeps all the results of the iterator under the query id and resource.
	 */
	void saveQueryResults(String queryId, String resourceId, IResultIterator<IItemHandle> queryResults) throws TeamRepositoryException;

	/**
	 * @return up to size results from position pos (all from pos for a size of 0 or less); null
	 *         if no results of the resource are kept under the query id
	 * @throws com.ibm.team.repository.common.QueryExpiredException if nothing is kept under the
	 *             query id
	 */
	IResultIterator<IItemHandle> getQueryResults(String queryId, String resourceId, int pos, int size) throws TeamRepositoryException;

	/**
	 * The number of results of the query's longest resource list.
	 */
	int getQueryResultSize(String queryId) throws TeamRepositoryException;

	/**
	 * Drops the cached results that are too many or too old.
	 */
	void clearQueryResults() throws TeamRepositoryException;

	/**
	 * The public URL of this repository, with a trailing slash.
	 */
	String getPublicRepositoryURL();

	/**
	 * The repository services the resources read items, queries, links and the server's
	 * description with, so that they need not look them up themselves.
	 */
	IRepositoryItemService getItemService();

	IServerQueryService getQueryService();

	ILinkService getLinkService();

	IServerDescriptionService getDescriptionService();

	IInternalRepositoryItemService getInternalItemService();

	ITransactionService getTransactionService();
}
