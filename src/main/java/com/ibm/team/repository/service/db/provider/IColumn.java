package com.ibm.team.repository.service.db.provider;

/**
 * A column of a table, with its SQL type as the provider writes it (such as VARCHAR(256)).
 */
public interface IColumn {

	String getName();

	ITable getTable();

	/**
	 * The text is vendor-specific and includes any length, so it does not carry over between
	 * providers.
	 */
	String getSqlType();

	boolean isNullable();
}
