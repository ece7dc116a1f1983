/*
 * Describes one index of a table: its name, whether it is unique, and the names of the columns it
 * covers, in the order given.
 */
package com.ibm.team.repository.service.internal.rdbmodel;

import com.ibm.team.repository.service.db.provider.IIndex;
import com.ibm.team.repository.service.db.provider.ITable;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * An index of a table of the repository's relational model.
 */
public class Index implements IIndex {

	private final ITable table;
	private final String name;
	private final boolean unique;
	private final List<String> columnNames;

	public Index(ITable table, String name, boolean unique, String... columnNames) {
		this.table = table;
		this.name = name;
		this.unique = unique;
		// Arrays.asList views the passed array, so later writes to that array show in the list;
		// the wrapper only blocks writes through the list, which Table.addIndex compares with
		// equals.
		this.columnNames = Collections.unmodifiableList(Arrays.asList(columnNames));
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public ITable getTable() {
		return table;
	}

	@Override
	public List<String> getColumnNames() {
		return columnNames;
	}

	@Override
	public boolean isUnique() {
		return unique;
	}
}
