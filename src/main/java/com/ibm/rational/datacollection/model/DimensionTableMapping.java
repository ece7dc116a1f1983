/*
 * Adds to a table mapping an optional link to another dimension table it depends on; the link is
 * null until setDependedTableMapping is called.
 */
package com.ibm.rational.datacollection.model;

/**
 * A dimension table, which may depend on another dimension table.
 */
public class DimensionTableMapping extends TableMapping {

	private DimensionTableMapping dependedTableMapping;

	public DimensionTableMapping(String name, String schema, String surrogateKey, String mapURI) {
		super(name, schema, surrogateKey, mapURI);
	}

	public DimensionTableMapping getDependedTableMapping() {
		return dependedTableMapping;
	}

	public void setDependedTableMapping(DimensionTableMapping dependedTableMapping) {
		this.dependedTableMapping = dependedTableMapping;
	}
}
