package com.ibm.team.repository.common.query;

import com.ibm.team.repository.common.UUID;

import java.math.BigDecimal;
import java.sql.Timestamp;

/**
 * One row of a data query's result; columns are numbered from 0 in the order they were
 * selected.
 */
public interface IDataRow {

	/**
	 * The value as a string, or null when it is null.
	 */
	String getString(int column);

	/**
	 * The value of a UUID column, or null when it is null.
	 */
	UUID getUUID(int column);

	/**
	 * The value of a boolean column; false when it is null.
	 */
	boolean getBoolean(int column);

	/**
	 * The value of a numeric column; 0 when it is null.
	 */
	int getInt(int column);

	/**
	 * The value of a numeric column; 0 when it is null.
	 */
	long getLong(int column);

	/**
	 * The value of a numeric column; 0 when it is null.
	 */
	float getFloat(int column);

	/**
	 * The value of a numeric column; 0 when it is null.
	 */
	double getDouble(int column);

	/**
	 * The value of a numeric column, or null when it is null.
	 */
	BigDecimal getDecimal(int column);

	/**
	 * The value of a date and time column, or null when it is null.
	 */
	Timestamp getTimestamp(int column);
}
