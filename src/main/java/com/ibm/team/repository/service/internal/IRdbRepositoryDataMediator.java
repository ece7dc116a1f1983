package com.ibm.team.repository.service.internal;

import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.model.Item;
import com.ibm.team.repository.service.db.provider.IDbProvider;
import com.ibm.team.repository.service.internal.dataaccess.RepositoryQueryRewriter;

import java.sql.Connection;

/**
 * A repository data mediator over a relational database, working on the connection of its
 * transaction.
 */
public interface IRdbRepositoryDataMediator extends IRepositoryDataMediator {

	/**
	 * @return the provider of the repository's database
	 */
	IDbProvider getProvider();

	/**
	 * @return the rewriter of the table and column names in the SQL written against the database
	 */
	RepositoryQueryRewriter getQueryRewriter() throws InternalRepositoryException;

	/**
	 * @return the connection of the transaction, opened on first use
	 */
	Connection getTxConnection() throws InternalRepositoryException;

	/**
	 * @return the state, or the current state of a handle without a state id, read from the
	 *         database and not from the caches; null if there is none
	 */
	Item fetchStateBypassCache(IItemHandle itemOrStateHandle) throws InternalRepositoryException;
}
