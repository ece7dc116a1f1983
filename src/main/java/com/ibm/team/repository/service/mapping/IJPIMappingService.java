package com.ibm.team.repository.service.mapping;

import com.ibm.team.repository.common.TeamRepositoryException;

/**
 * Maps the permanent public URIs (JPIs) stored in the repository to the URLs by which the server
 * and its friends are reached now, after a server rename, and back. A JPI is mapped by the
 * longest JPI prefix that has a mapping; a string no prefix matches stays as it is.
 */
public interface IJPIMappingService {

	/**
	 * @return whether any prefix is mapped; without mappings JPIs and URLs are the same
	 */
	boolean hasMappings() throws TeamRepositoryException;

	/**
	 * @return the URL the JPI is reached by now
	 */
	String jpiToUrl(String jpi);

	/**
	 * @return the JPI stored for the URL
	 */
	String urlToJpi(String url) throws TeamRepositoryException;

	/**
	 * @return the quoted entity tag of the mappings in force, which changes when they change
	 */
	String getMappingsEtag() throws TeamRepositoryException;
}
