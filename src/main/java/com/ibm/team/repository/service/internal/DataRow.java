/*
 * Reads the typed values of one result row out of a column-indexed array, converting each value on
 * demand. Nulls read as null for object types and 0 or false for primitives. Booleans and numbers
 * convert into each other both ways.
 */
package com.ibm.team.repository.service.internal;

import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.query.IDataRow;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Date;

/**
 * A row of a data query's result over the column values the query produced: UUIDs as their
 * strings, dates as timestamps, booleans, numbers and strings as they are.
 */
public class DataRow implements IDataRow {

	private final Object[] values;

	public DataRow(Object[] values) {
		this.values = values;
	}

	public String getString(int column) {
		Object value = values[column];
		return value == null ? null : value.toString();
	}

	public UUID getUUID(int column) {
		Object value = values[column];
		if (value == null || value instanceof UUID) {
			return (UUID) value;
		}
		return UUID.valueOf(value.toString());
	}

	public boolean getBoolean(int column) {
		Object value = values[column];
		// Any nonzero number reads true; for example 2 gives true and 0 gives false. Otherwise
		// only Boolean.TRUE counts, so null or the string "true" reads false.
		if (value instanceof Number) {
			return ((Number) value).intValue() != 0;
		}
		return Boolean.TRUE.equals(value);
	}

	public int getInt(int column) {
		// Narrows the long value, so values outside the int range wrap.
		return (int) getLong(column);
	}

	/**
	 * A boolean column reads as 1 or 0, as it is stored.
	 */
	public long getLong(int column) {
		Object value = values[column];
		if (value == null) {
			return 0;
		}
		if (value instanceof Boolean) {
			return ((Boolean) value).booleanValue() ? 1 : 0;
		}
		// A value that is neither null, a Boolean nor a Number fails here with ClassCastException.
		return ((Number) value).longValue();
	}

	public float getFloat(int column) {
		return (float) getDouble(column);
	}

	public double getDouble(int column) {
		Object value = values[column];
		// Null reads as 0. Any non-Number value fails with ClassCastException.
		return value == null ? 0 : ((Number) value).doubleValue();
	}

	public BigDecimal getDecimal(int column) {
		Object value = values[column];
		if (value == null || value instanceof BigDecimal) {
			return (BigDecimal) value;
		}
		// Other values are parsed from their string form; for example the Integer 5 gives the
		// BigDecimal 5.
		return new BigDecimal(value.toString());
	}

	public Timestamp getTimestamp(int column) {
		Object value = values[column];
		if (value == null || value instanceof Timestamp) {
			return (Timestamp) value;
		}
		// Copies a plain Date into a Timestamp with the same milliseconds. A value of any other
		// type fails with ClassCastException.
		return new Timestamp(((Date) value).getTime());
	}

	@Override
	public String toString() {
		return Arrays.toString(values);
	}
}
