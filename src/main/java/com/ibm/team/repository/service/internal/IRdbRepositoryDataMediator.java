package com.ibm.team.repository.service.internal;

import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.service.db.provider.IDbProvider;
import com.ibm.team.repository.service.internal.dataaccess.RepositoryQueryRewriter;

import java.sql.Connection;

/**
 * A repository data mediator over a relational database, working on the connection of its
 * transaction.
 */
public interface IRdbRepositoryDataMediator extends IRepositoryDataMediator {

	/**
	 * @return the connection of the transaction, or null if none is set
	 */
	Connection getTxConnection() throws InternalRepositoryException;

	void setTxConnection(Connection txConnection);

	IDbProvider getProvider();

	RepositoryQueryRewriter getQueryRewriter() throws InternalRepositoryException;
}
