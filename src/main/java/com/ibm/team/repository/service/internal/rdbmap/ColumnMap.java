/*
 * Binds a feature's value to one column, with a Kind chosen from the feature's data type. kindOf
 * derives the Kind. sqlType gives the column's SQL type name from the database provider. setValue
 * binds a value as a statement parameter by Kind, cutting strings to maxLength. For null values,
 * sqlTypeCode gives the JDBC type that setValue passes to setNull.
 */
package com.ibm.team.repository.service.internal.rdbmap;

import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.db.provider.IDbProvider;
import com.ibm.team.repository.service.internal.rdbmodel.Column;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Date;

import org.eclipse.emf.common.util.Enumerator;
import org.eclipse.emf.ecore.EDataType;
import org.eclipse.emf.ecore.EEnum;
import org.eclipse.emf.ecore.util.EcoreUtil;

/**
 * The column a value of a feature is stored in, and how the value is written to it.
 */
public class ColumnMap {

	/**
	 * The kinds of values a column holds.
	 */
	enum Kind {
		STRING, UUID, ITEM_ID, BOOLEAN, INT, LONG, DOUBLE, DECIMAL, TIMESTAMP, ENUM, TEXT
	}

	private final Column column;
	private final Kind kind;
	private final EDataType dataType;
	private final int maxLength;

	/**
	 * maxLength is used only by cut, so it matters for STRING and TEXT.
	 */
	ColumnMap(Column column, Kind kind, EDataType dataType, int maxLength) {
		this.column = column;
		this.kind = kind;
		this.dataType = dataType;
		this.maxLength = maxLength;
	}

	public String getDbName() {
		return column.getName();
	}

	public Column getColumn() {
		return column;
	}

	/**
	 * The SQL type of a column holding values of the kind.
	 */
	static String sqlType(Kind kind, IDbProvider provider, int maxLength) {
		// UUID and ITEM_ID share the provider's id type, and INT and ENUM share INTEGER because
		// setValue writes an enum's int value. STRING and TEXT fall to a variable string of
		// maxLength.
		switch (kind) {
		case UUID:
		case ITEM_ID:
			return provider.getUuidTypeName();
		case BOOLEAN:
			return provider.getColumnType(Types.BOOLEAN);
		case INT:
		case ENUM:
			return provider.getColumnType(Types.INTEGER);
		case LONG:
			return provider.getColumnType(Types.BIGINT);
		case DOUBLE:
			return provider.getColumnType(Types.DOUBLE);
		case DECIMAL:
			return provider.getColumnType(Types.DECIMAL);
		case TIMESTAMP:
			return provider.getColumnType(Types.TIMESTAMP);
		default:
			return provider.getVariableStringColumnType(maxLength);
		}
	}

	/**
	 * The kind of the values of a data type.
	 */
	static Kind kindOf(EDataType dataType) {
		// EEnum is tested before the instance class; the class checks below would not match an
		// enum class and would return TEXT. Short and Byte map to INT, and Float maps to DOUBLE.
		if (dataType instanceof EEnum) {
			return Kind.ENUM;
		}
		Class<?> type = dataType.getInstanceClass();
		if (type == null) {
			return Kind.TEXT;
		}
		if (type == String.class) {
			return Kind.STRING;
		}
		if (type == UUID.class) {
			return Kind.UUID;
		}
		if (type == boolean.class || type == Boolean.class) {
			return Kind.BOOLEAN;
		}
		if (type == int.class || type == Integer.class || type == short.class || type == Short.class || type == byte.class || type == Byte.class) {
			return Kind.INT;
		}
		if (type == long.class || type == Long.class) {
			return Kind.LONG;
		}
		if (type == double.class || type == Double.class || type == float.class || type == Float.class) {
			return Kind.DOUBLE;
		}
		if (type == BigDecimal.class || type == BigInteger.class) {
			return Kind.DECIMAL;
		}
		// Uses isAssignableFrom, so subclasses of Date such as java.sql.Timestamp also map to
		// TIMESTAMP.
		if (Date.class.isAssignableFrom(type)) {
			return Kind.TIMESTAMP;
		}
		// Any other class is stored as text through EcoreUtil.convertToString in setValue.
		return Kind.TEXT;
	}

	/**
	 * Sets a value of the column as a parameter; strings longer than the column are cut.
	 */
	void setValue(PreparedStatement ps, int index, Object value, IDbProvider provider) throws SQLException {
		if (value == null) {
			ps.setNull(index, sqlTypeCode());
			return;
		}
		switch (kind) {
		case UUID:
			ps.setString(index, ((UUID) value).getUuidValue());
			break;
		case ITEM_ID:
			// Only the item id of the handle is written, not its state id; a handle without an
			// item id binds a null CHAR.
			UUID itemId = ((IItemHandle) value).getItemId();
			if (itemId == null) {
				ps.setNull(index, Types.CHAR);
			} else {
				ps.setString(index, itemId.getUuidValue());
			}
			break;
		case BOOLEAN:
			ps.setBoolean(index, ((Boolean) value).booleanValue());
			break;
		case INT:
			ps.setInt(index, ((Number) value).intValue());
			break;
		case ENUM:
			ps.setInt(index, ((Enumerator) value).getValue());
			break;
		case LONG:
			ps.setLong(index, ((Number) value).longValue());
			break;
		case DOUBLE:
			ps.setDouble(index, ((Number) value).doubleValue());
			break;
		case DECIMAL:
			// A BigInteger becomes a BigDecimal of scale 0 before the provider binds it.
			provider.setBigDecimalArg(ps, index, value instanceof BigInteger ? new BigDecimal((BigInteger) value) : (BigDecimal) value);
			break;
		case TIMESTAMP:
			// The timestamp is built from the date's milliseconds.
			provider.setTimestampArg(ps, index, new Timestamp(((Date) value).getTime()));
			break;
		case STRING:
			ps.setString(index, cut((String) value));
			break;
		default:
			// TEXT is the only Kind left to reach this branch.
			ps.setString(index, cut(EcoreUtil.convertToString(dataType, value)));
		}
	}

	private String cut(String value) {
		// Counts UTF-16 chars, not bytes: with maxLength 5, "abcdefg" becomes "abcde".
		return value.length() > maxLength ? value.substring(0, maxLength) : value;
	}

	/**
	 * Groups the kinds the same way sqlType does, with UUID and ITEM_ID bound as CHAR.
	 */
	private int sqlTypeCode() {
		switch (kind) {
		case BOOLEAN:
			return Types.BOOLEAN;
		case INT:
		case ENUM:
			return Types.INTEGER;
		case LONG:
			return Types.BIGINT;
		case DOUBLE:
			return Types.DOUBLE;
		case DECIMAL:
			return Types.DECIMAL;
		case TIMESTAMP:
			return Types.TIMESTAMP;
		case UUID:
		case ITEM_ID:
			return Types.CHAR;
		default:
			return Types.VARCHAR;
		}
	}
}
