package com.ibm.team.process.internal.common.service;

import com.ibm.team.process.common.IAccessGroup;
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
}
