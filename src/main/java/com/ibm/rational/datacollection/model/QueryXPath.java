package com.ibm.rational.datacollection.model;

import java.util.ArrayList;
import java.util.List;

/**
 * An XPath a REST resource is asked for, with the filter expressions on it; an XPath that is only
 * filtered on is not read.
 */
public class QueryXPath {
	private final String xPath;
	/**
	 * Not final, so an XPath first added only for filtering can later be marked as read too.
	 */
	private boolean onlyFilter;
	/**
	 * The filter expressions on this XPath; empty at construction.
	 */
	private final List<String> dataFilter = new ArrayList<String>();

	public QueryXPath(String xPath, boolean onlyFilter) {
		this.xPath = xPath;
		this.onlyFilter = onlyFilter;
	}

	public String getXPath() {
		return xPath;
	}

	public boolean isOnlyFilter() {
		return onlyFilter;
	}

	public void setOnlyFilter(boolean onlyFilter) {
		this.onlyFilter = onlyFilter;
	}

	public List<String> getDataFilter() {
		return dataFilter;
	}
}
