package com.ibm.rational.datacollection.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A transformation of a value: once parsed, a local one holds the function name as its statement
 * and the function's arguments (predicates, literals, nested transformations) as referred objects;
 * a DB one holds an SQL statement with a placeholder for each referred predicate.
 */
public class Transformation {

	private final TransformType type;
	/**
	 * Not final, because parsing a local transformation replaces its text with the function name.
	 */
	private String statement;
	/**
	 * Objects of mixed kinds (predicates, literals, nested transformations), so callers must test
	 * the type of each one.
	 */
	private final List<Object> referObjs = new ArrayList<Object>();

	public Transformation(TransformType type, String statement) {
		this.type = type;
		this.statement = statement;
	}

	public TransformType getType() {
		return type;
	}

	public String getStatement() {
		return statement;
	}

	public void setStatement(String statement) {
		this.statement = statement;
	}

	public List<Object> getReferObjs() {
		return referObjs;
	}
}
