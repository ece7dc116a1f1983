package com.ibm.team.process.internal.common.service;

import com.ibm.team.process.common.IAccessGroup;
import com.ibm.team.process.common.IAccessGroupHandle;
import com.ibm.team.repository.common.TeamRepositoryException;

/**
 * Saves access groups: groups of contributors and process areas with a read access context of
 * their own.
 */
public interface IAccessGroupService {

	/**
	 * @return the saved access group
	 */
	IAccessGroup save(IAccessGroup accessGroup) throws TeamRepositoryException;

	/**
	 * @return the saved, archived group
	 */
	IAccessGroup archive(IAccessGroupHandle accessGroup) throws TeamRepositoryException;

	/**
	 * @return the saved group, no longer archived
	 */
	IAccessGroup unArchive(IAccessGroupHandle accessGroup) throws TeamRepositoryException;

	/**
	 * @return the groups of the application that are not archived, whose name matches the filter
	 *         (* and ? wildcards, ignoring case; null for all), in name order, at most maxResults
	 */
	IAccessGroup[] getAvailableAccessGroups(String owningApplicationKey, String nameFilter, int maxResults) throws TeamRepositoryException;
}
