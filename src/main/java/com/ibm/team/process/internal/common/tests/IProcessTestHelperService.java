package com.ibm.team.process.internal.common.tests;

import com.ibm.team.process.common.IAccessGroup;
import com.ibm.team.repository.common.TeamRepositoryException;

/**
 * What the process tests clean up with.
 */
public interface IProcessTestHelperService {

	/**
	 * Removes the access group, so that tests can clean up after themselves.
	 */
	void deleteAccessGroup(IAccessGroup accessGroup) throws TeamRepositoryException;
}
