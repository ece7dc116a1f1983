package com.ibm.team.repository.service.internal.rdb;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.internal.ITransactionStatus;

/**
 * Shares the statuses of this node's transactions with the other nodes of the cluster, and gives
 * the statuses of transactions by their ids.
 */
public interface ITransactionStatusSource {

	/**
	 * Shares the status of a transaction of this node, and its outcome once it is done, so that
	 * the other nodes can find it by its id. Registering a status again changes nothing.
	 *
	 * @throws TeamRepositoryException if the status could not be shared
	 */
	void registerDistributedStatus(ITransactionStatus status) throws TeamRepositoryException;

	/**
	 * @param id the id of a transaction
	 * @return the status registered here for the id, or else the remote status of the id, the
	 *         same object on every call as long as it is in use, refreshed from the shared data
	 * @throws TeamRepositoryException if the shared data could not be read
	 */
	ITransactionStatus getStatus(String id) throws TeamRepositoryException;
}
