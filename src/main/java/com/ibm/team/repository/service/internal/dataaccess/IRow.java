package com.ibm.team.repository.service.internal.dataaccess;

import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.service.db.provider.IDbProvider;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * A row to insert, update or delete, handed to an {@link IRowReceiver}. Rows that give the same
 * statement, one after the other, are written in one batch.
 */
public interface IRow {

	/**
	 * @return the statement that writes the row, in the notation of
	 *         {@link RepositoryQueryRewriter}, with a parameter marker for each value
	 */
	String getStatement();

	/**
	 * Sets the values of the row as the parameters of its statement.
	 */
	void setParameters(PreparedStatement ps, IDbProvider provider) throws SQLException;

	/**
	 * @return the item the row belongs to, named by the exception raised when the row does not
	 *         write the rows expected; null if it belongs to none
	 */
	IItemHandle getItemHandle();
}
