/*
 * Serves a fixed list of value arrays as a forward-only ODA result set that starts before the
 * first row. next moves a 1-based row counter, and getObject reads a 1-based column of the current
 * row and records whether the value was null. Every typed getter except the blob and clob ones
 * reads through getObject, so wasNull reflects the last read. Named getters first resolve the name
 * through the metadata's case-insensitive lookup. Values are converted from whatever the row
 * holds: Boolean to 1 or 0, String to BigDecimal, java.util.Date to Timestamp.
 */
package com.ibm.team.reports.common.oda.generic;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Collections;
import java.util.List;

import org.eclipse.datatools.connectivity.oda.IBlob;
import org.eclipse.datatools.connectivity.oda.IClob;
import org.eclipse.datatools.connectivity.oda.IResultSet;
import org.eclipse.datatools.connectivity.oda.IResultSetMetaData;
import org.eclipse.datatools.connectivity.oda.OdaException;

/**
 * The rows of a data set, read one after another; values are converted to the type asked for.
 */
public class GenericResultSet implements IResultSet {

	private final List<Object[]> rows;
	private final GenericResultSetMetaData metaData;
	/**
	 * Is 0 before the first row and 1 to rows.size() while on a row; close sets it past the end.
	 */
	private int row = 0;
	/**
	 * A value of 0 or less means no limit.
	 */
	private int maxRows = 0;
	/**
	 * Set by every getObject call, including the calls the typed getters make.
	 */
	private boolean wasNull;

	/**
	 * @param rows the rows, or null for none
	 */
	public GenericResultSet(List<Object[]> rows, GenericResultSetMetaData metaData) {
		// A null list becomes an empty one, so the size checks need no null test.
		this.rows = rows == null ? Collections.<Object[]> emptyList() : rows;
		this.metaData = metaData;
	}

	public IResultSetMetaData getMetaData() {
		return metaData;
	}

	public void close() {
		// Once row is past the end, next returns false and getObject throws, because row >
		// rows.size().
		row = rows.size() + 1;
	}

	public void setMaxRows(int max) {
		maxRows = max;
	}

	public boolean next() {
		// Example: with 5 rows and setMaxRows(3), next succeeds three times, and the fourth call
		// sees row 3 >= 3 and returns false.
		if (row >= rows.size() || (maxRows > 0 && row >= maxRows)) {
			return false;
		}
		row++;
		return true;
	}

	public int getRow() {
		return row;
	}

	public Object getObject(int index) throws OdaException {
		// Fails before the first next, after the last row and after close.
		if (row < 1 || row > rows.size()) {
			throw new OdaException("No current row"); //$NON-NLS-1$
		}
		Object[] values = rows.get(row - 1);
		if (index < 1 || index > values.length) {
			throw new OdaException("No column " + index); //$NON-NLS-1$
		}
		Object value = values[index - 1];
		wasNull = value == null;
		return value;
	}

	public Object getObject(String name) throws OdaException {
		return getObject(findColumn(name));
	}

	public int findColumn(String name) throws OdaException {
		int index = metaData.findColumn(name);
		if (index == 0) {
			throw new OdaException("No column " + name); //$NON-NLS-1$
		}
		return index;
	}

	public boolean wasNull() {
		return wasNull;
	}

	public String getString(int index) throws OdaException {
		Object value = getObject(index);
		return value == null ? null : value.toString();
	}

	public String getString(String name) throws OdaException {
		return getString(findColumn(name));
	}

	private Number number(int index) throws OdaException {
		Object value = getObject(index);
		// Any other non-null value must be a Number, or the cast throws ClassCastException.
		if (value instanceof Boolean) {
			return ((Boolean) value).booleanValue() ? 1 : 0;
		}
		if (value instanceof String) {
			// Text that is not a number throws NumberFormatException.
			return new BigDecimal((String) value);
		}
		return (Number) value;
	}

	public int getInt(int index) throws OdaException {
		Number value = number(index);
		// A null value gives 0, and wasNull tells it apart from a stored 0. intValue truncates, so
		// "12.7" gives 12.
		return value == null ? 0 : value.intValue();
	}

	public int getInt(String name) throws OdaException {
		return getInt(findColumn(name));
	}

	public double getDouble(int index) throws OdaException {
		Number value = number(index);
		return value == null ? 0 : value.doubleValue();
	}

	public double getDouble(String name) throws OdaException {
		return getDouble(findColumn(name));
	}

	public BigDecimal getBigDecimal(int index) throws OdaException {
		Number value = number(index);
		// Going through toString keeps the short decimal form, so a Double 0.1 becomes 0.1 rather
		// than its binary expansion.
		return value == null ? null : new BigDecimal(value.toString());
	}

	public BigDecimal getBigDecimal(String name) throws OdaException {
		return getBigDecimal(findColumn(name));
	}

	public Timestamp getTimestamp(int index) throws OdaException {
		Object value = getObject(index);
		// The value must be a java.util.Date or a subclass of it, and only its millisecond time is
		// kept.
		return value == null ? null : new Timestamp(((java.util.Date) value).getTime());
	}

	public Timestamp getTimestamp(String name) throws OdaException {
		return getTimestamp(findColumn(name));
	}

	public Date getDate(int index) throws OdaException {
		// Reuses getTimestamp, so the column must hold a java.util.Date.
		Timestamp value = getTimestamp(index);
		return value == null ? null : new Date(value.getTime());
	}

	public Date getDate(String name) throws OdaException {
		return getDate(findColumn(name));
	}

	public Time getTime(int index) throws OdaException {
		Timestamp value = getTimestamp(index);
		return value == null ? null : new Time(value.getTime());
	}

	public Time getTime(String name) throws OdaException {
		return getTime(findColumn(name));
	}

	public boolean getBoolean(int index) throws OdaException {
		Object value = getObject(index);
		// A non-Boolean value is read again through getInt, so any nonzero number or numeric text
		// is true, and null is false.
		return value instanceof Boolean ? ((Boolean) value).booleanValue() : getInt(index) != 0;
	}

	public boolean getBoolean(String name) throws OdaException {
		return getBoolean(findColumn(name));
	}

	public IBlob getBlob(int index) {
		// No column is served as a blob or clob; these getters throw rather than return null.
		throw new UnsupportedOperationException();
	}

	public IBlob getBlob(String name) {
		throw new UnsupportedOperationException();
	}

	public IClob getClob(int index) {
		throw new UnsupportedOperationException();
	}

	public IClob getClob(String name) {
		throw new UnsupportedOperationException();
	}
}
