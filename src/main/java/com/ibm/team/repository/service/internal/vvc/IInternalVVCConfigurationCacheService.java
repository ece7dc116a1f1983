package com.ibm.team.repository.service.internal.vvc;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.IDataQueryResult;
import com.ibm.team.repository.service.vvc.IVVCConfigurationCacheService.VersionAndStorage;
import com.ibm.team.repository.service.vvc.IVVCQueryFilterExecutor;
import com.ibm.team.repository.service.vvc.IVVCURIMapping;

import java.util.Collection;
import java.util.Map;

/**
 * What the server's own parts use of the VVC configuration cache: the scope of queries, the URI
 * mapping of the storage service, and the storage and mappings that changed.
 */
public interface IInternalVVCConfigurationCacheService {

	/**
	 * The kind of query a filter executor checks results of.
	 */
	enum QueryExecutorContext {
		/**
		 * The context is handed to the URI converter factory, so each kind of query can get its
		 * own converter.
		 */
		STRUCTURED, TEXT
	}

	/**
	 * A filter of results to the scope of the configurations; with none, every result is in it.
	 */
	IVVCQueryFilterExecutor getQueryFilterExecutor(Collection<String> configIds, QueryExecutorContext context) throws TeamRepositoryException;

	/**
	 * Sets the mapping of the storage service's URIs that this cache service uses.
	 */
	void setVVCURIMapping(IVVCURIMapping mapping) throws TeamRepositoryException;

	/**
	 * The storage URLs of the unreferenced versions created in the time range, both ends
	 * included, as the first column of the rows.
	 */
	IDataQueryResult getUnreferencedStorageURLsSince(long sinceTimestamp, long untilTimestamp) throws TeamRepositoryException;

	/**
	 * The current mappings of a mutable configuration created since the time, a removed concept
	 * mapped to null.
	 */
	Map<String, VersionAndStorage> getNewMappingsSince(String configurationId, long sinceTimestamp) throws TeamRepositoryException;
}
