package com.ibm.team.repository.service.internal.vvc;

import com.ibm.team.repository.common.TeamRepositoryException;

/**
 * Turns the URI of a query result into the storage URI the configurations map.
 */
public interface IVVCUriConverter {

	/**
	 * One converter serves the single query context the factory made it for.
	 */
	String getVVCRelatedUri(String uri) throws TeamRepositoryException;
}
