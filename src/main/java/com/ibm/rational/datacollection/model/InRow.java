package com.ibm.rational.datacollection.model;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The values of one row of a resource, by column name (a database source) or XPath (a REST
 * source).
 */
public class InRow {
	/**
	 * A LinkedHashMap keeps the values in the order they were put, so iteration and printing
	 * follow that order.
	 */
	private final Map<String, InColumn> inColumns = new LinkedHashMap<String, InColumn>();

	public Map<String, InColumn> getInColumns() {
		return inColumns;
	}

	@Override
	public String toString() {
		return inColumns.toString();
	}
}
