/*
 * Holds one named SQL statement; both values are fixed at construction and have no setters.
 */
package com.ibm.rational.datacollection.model;

/**
 * One SQL statement of an {@link SQLMapGroup}.
 */
public class PureSQL {

	private final String name;
	private final String statement;

	public PureSQL(String name, String statement) {
		this.name = name;
		this.statement = statement;
	}

	public String getName() {
		return name;
	}

	public String getStatement() {
		return statement;
	}
}
