package com.ibm.team.repository.service.vvc;

import com.ibm.team.repository.common.TeamRepositoryException;

/**
 * Tells which results of a query lie in the scope of the query's configurations.
 */
public interface IVVCQueryFilterExecutor {

	/**
	 * Whether the resource stored at the URI is in the configurations' scope.
	 */
	boolean checkQueryScopeFor(String storageURI) throws TeamRepositoryException;
}
