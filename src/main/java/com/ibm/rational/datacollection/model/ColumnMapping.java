/*
 * Holds the settings of one warehouse column: its delivery-key flag, source predicates, data
 * filters, optional transformation and default value, and the JDBC type, scale and nullability
 * read from the target. Name and key flag are fixed at construction; everything else is set or
 * filled afterwards.
 */
package com.ibm.rational.datacollection.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A column of a table and the predicates of the source its value comes from.
 */
public class ColumnMapping {

	private final String name;
	private final boolean deliveryKey;
	/**
	 * The getters return these lists themselves, so callers add predicates and filters by mutating
	 * them.
	 */
	private final List<Predicate> predicates = new ArrayList<Predicate>();
	private final List<DataFilter> dataFilters = new ArrayList<DataFilter>();
	private Transformation transformation;
	private String defaultValue;
	/**
	 * Stays VARCHAR until setSQLType supplies the target column's type; these three fields are
	 * volatile so a value set by one thread is visible to others.
	 */
	private volatile int sqlType = java.sql.Types.VARCHAR;
	/**
	 * Zero until set.
	 */
	private volatile int scale;
	private volatile boolean nullable = true;

	public ColumnMapping(String name, boolean deliveryKey) {
		this.name = name;
		this.deliveryKey = deliveryKey;
	}

	public String getName() {
		return name;
	}

	public boolean isDeliveryKey() {
		return deliveryKey;
	}

	public List<Predicate> getPredicates() {
		return predicates;
	}

	public List<DataFilter> getDataFilters() {
		return dataFilters;
	}

	public Transformation getTransformation() {
		return transformation;
	}

	public void setTransformation(Transformation transformation) {
		this.transformation = transformation;
	}

	/**
	 * The java.sql.Types type of the table's column, as the target's metadata gives it.
	 */
	public int getSQLType() {
		return sqlType;
	}

	public void setSQLType(int sqlType) {
		this.sqlType = sqlType;
	}

	public int getScale() {
		return scale;
	}

	public void setScale(int scale) {
		this.scale = scale;
	}

	public boolean isNullable() {
		return nullable;
	}

	public void setNullable(boolean nullable) {
		this.nullable = nullable;
	}

	public String getDefaultValue() {
		return defaultValue;
	}

	public void setDefaultValue(String defaultValue) {
		this.defaultValue = defaultValue;
	}
}
