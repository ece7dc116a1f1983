package com.ibm.rational.datacollection.model;

/**
 * Where a value is found in a source: an XPath and predicate of a REST feed, or a column of an SQL
 * result; transformations refer to it by its name.
 */
public class Predicate {

	private final String xPath;
	private final String predicate;
	private final String column;
	/**
	 * The only mutable field. Transformations refer to a predicate by this name, so renaming it
	 * changes what they find.
	 */
	private String name;

	public Predicate(String xPath, String predicate, String name, String column) {
		this.xPath = xPath;
		this.predicate = predicate;
		this.name = name;
		this.column = column;
	}

	public String getXPath() {
		return xPath;
	}

	public String getPredicate() {
		return predicate;
	}

	public String getColumn() {
		return column;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
