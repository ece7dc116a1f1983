package com.ibm.team.repository.common.service;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;

/**
 * Answers whether reading is restricted by context, and whether the current user is in a context.
 */
public interface IContextManagerService {

	boolean isReadPermissionEnabled();

	boolean isUserInContext(UUID context) throws TeamRepositoryException;

	/**
	 * @return the contexts whose items everyone may read
	 */
	UUID[] getPublicContexts() throws TeamRepositoryException;

	/**
	 * Gives getPublicContexts unless an implementation overrides it.
	 */
	default UUID[] getPubliclyVisibleContexts() throws TeamRepositoryException {
		return getPublicContexts();
	}

	/**
	 * @return the contexts the current user is in
	 */
	UUID[] getAllUserContexts() throws TeamRepositoryException;
}
