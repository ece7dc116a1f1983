package com.ibm.team.repository.service.db.provider;

/**
 * An SQL statement that creates or drops an index.
 */
public interface IIndexStatement {

	IIndex getIndex();

	/**
	 * The complete SQL text that creates or drops the index getIndex() returns.
	 */
	String getStatement();
}
