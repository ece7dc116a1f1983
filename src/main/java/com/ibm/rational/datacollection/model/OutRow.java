package com.ibm.rational.datacollection.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The values of one row of a warehouse table, in the order of the table's column mappings. The
 * value of a column with a database transformation is the list of the values of its place
 * holders.
 */
public class OutRow {
	private final List<ColumnMapping> columns = new ArrayList<ColumnMapping>();
	/**
	 * The value at index i belongs to the column at index i. toString reads values by the size of
	 * columns, so both lists must grow together.
	 */
	private final List<Object> values = new ArrayList<Object>();

	public List<ColumnMapping> getColumns() {
		return columns;
	}

	public List<Object> getValues() {
		return values;
	}

	@Override
	public String toString() {
		// Renders as {name=value, ...}, e.g. {ID=7, NAME=x}; an empty row gives {}.
		StringBuilder text = new StringBuilder("{"); //$NON-NLS-1$
		for (int i = 0; i < columns.size(); i++) {
			text.append(i == 0 ? "" : ", ").append(columns.get(i).getName()).append('=').append(values.get(i)); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return text.append('}').toString();
	}
}
