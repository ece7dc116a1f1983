package com.ibm.team.repository.service.db.provider;

/**
 * A view of a schema, defined by a SELECT statement.
 */
public interface IView {

	String getName();

	ISchema getSchema();

	/**
	 * Only the SELECT text, without the statement that creates the view around it.
	 */
	String getSelectStatement();
}
