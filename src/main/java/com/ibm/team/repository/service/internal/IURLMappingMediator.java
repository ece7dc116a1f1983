package com.ibm.team.repository.service.internal;

import com.ibm.team.jfs.app.util.renameurlprovider.URLInfo;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;

import java.util.Collection;
import java.util.List;

/**
 * The part of the repository data mediator that keeps the queryable URL mappings of a server
 * rename: the mappings of the URLs stored in the URL columns of the components' tables.
 */
public interface IURLMappingMediator {

	/**
	 * Adds mappings for the URLs of the components that have none, both JPI-to-URL and
	 * URL-to-URL.
	 */
	void loadInitialQueryableURLMappingsForComponents(List<String> components) throws TeamRepositoryException;

	/**
	 * Adds mappings for the URLs of the components that start with the JPIs of new mappings.
	 */
	void addQueryableURLMappingsForComponents(List<String> components, String[] newJPIMappings) throws TeamRepositoryException;

	void addQueryableURLIdentityMappingsForComponents(List<String> components) throws TeamRepositoryException;

	void removeAllQueryableURLIdentityMappings() throws TeamRepositoryException;

	void removeAllQueryableMappings() throws TeamRepositoryException;

	/**
	 * Applies the URL changes of a mapping event to the mappings.
	 */
	void updateQueryableURLMappings(UUID mappingEventId) throws TeamRepositoryException;

	/**
	 * Refreshes the hashes of the mapped URLs, for a database that compares URLs by hashes.
	 */
	void updateURLsWithHashes(List<String> components) throws TeamRepositoryException;

	void indexItemURLColumnsWithHashes(List<String> componentIds) throws TeamRepositoryException;

	/**
	 * @return the URLs stored by the components that a rename may have to map
	 */
	List<URLInfo> getAllPotentialMappingURLs(Collection<String> components, Collection<String> ignorePrefixes, String urlDescription) throws TeamRepositoryException;
}
