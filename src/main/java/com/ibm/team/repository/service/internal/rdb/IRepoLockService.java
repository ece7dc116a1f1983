package com.ibm.team.repository.service.internal.rdb;

import com.ibm.team.repository.common.InternalRepositoryException;

/**
 * The repository lock id that ties a server to its database.
 */
public interface IRepoLockService {

	/**
	 * @throws InternalRepositoryException if the lock id is not configured
	 */
	String getRepoLockId() throws InternalRepositoryException;

	/**
	 * Tells whether lock ids are to be compared at all.
	 */
	boolean shouldCheckRepoLockIds() throws InternalRepositoryException;
}
