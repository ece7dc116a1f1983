package com.ibm.rational.datacollection.model;

import java.util.ArrayList;
import java.util.List;

/**
 * What is read from a resource group: a relative URL and XPath of a REST feed, or an SQL query,
 * and the tables its rows fill.
 */
public class DCSResource {

	private final String name;
	private final String relativeURL;
	private final String baseXPath;
	private final String statement;
	private final int executionOrder;
	private final boolean fullLoad;
	/**
	 * Empty at construction and filled through getTableMappings.
	 */
	private final List<TableMapping> tableMappings = new ArrayList<TableMapping>();

	/**
	 * A REST resource uses relativeURL and baseXPath, an SQL one the statement. The constructor
	 * checks none of them, so the ones a resource does not use may be null.
	 */
	public DCSResource(String name, String relativeURL, String baseXPath, String statement, int executionOrder,
			boolean fullLoad) {
		this.name = name;
		this.relativeURL = relativeURL;
		this.baseXPath = baseXPath;
		this.statement = statement;
		this.executionOrder = executionOrder;
		this.fullLoad = fullLoad;
	}

	public String getName() {
		return name;
	}

	public String getRelativeURL() {
		return relativeURL;
	}

	public String getBaseXPath() {
		return baseXPath;
	}

	public String getStatement() {
		return statement;
	}

	public int getExecutionOrder() {
		return executionOrder;
	}

	public boolean isFullLoad() {
		return fullLoad;
	}

	public List<TableMapping> getTableMappings() {
		return tableMappings;
	}

	/**
	 * The name alone, so messages show the resource by its name.
	 */
	@Override
	public String toString() {
		return name;
	}
}
