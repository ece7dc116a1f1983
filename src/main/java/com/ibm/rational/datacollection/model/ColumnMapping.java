package com.ibm.rational.datacollection.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A column of a table and the predicates of the source its value comes from.
 */
public class ColumnMapping {

	private final String name;
	private final boolean deliveryKey;
	private final List<Predicate> predicates = new ArrayList<Predicate>();
	private final List<DataFilter> dataFilters = new ArrayList<DataFilter>();
	private Transformation transformation;
	private String defaultValue;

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

	public String getDefaultValue() {
		return defaultValue;
	}

	public void setDefaultValue(String defaultValue) {
		this.defaultValue = defaultValue;
	}
}
