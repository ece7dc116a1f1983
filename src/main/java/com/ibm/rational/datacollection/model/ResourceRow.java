package com.ibm.rational.datacollection.model;

import java.util.List;

/**
 * One resource as a fetcher hands it to the consumers: its rows.
 */
public class ResourceRow {
	private final List<InRow> inRows;

	/**
	 * Keeps the list it is given, not a copy.
	 */
	public ResourceRow(List<InRow> inRows) {
		this.inRows = inRows;
	}

	public List<InRow> getInRows() {
		return inRows;
	}
}
