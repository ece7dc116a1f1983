/*
 * Holds the tables of one schema in the order they are added. addTable creates each table with
 * this schema as its owner, and getTable finds one by name, ignoring case. Views are never kept,
 * so getViews always returns an empty list.
 */
package com.ibm.team.repository.service.internal.rdbmodel;

import com.ibm.team.repository.service.db.provider.ISchema;
import com.ibm.team.repository.service.db.provider.ITable;
import com.ibm.team.repository.service.db.provider.IView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A schema of the repository's relational model: its tables, without views.
 */
public class Schema implements ISchema {

	private final String name;
	private final List<Table> tables = new ArrayList<Table>();

	public Schema(String name) {
		this.name = name;
	}

	public Table addTable(String tableName) {
		Table table = new Table(this, tableName);
		// No name check happens here; SchemaMap calls getTable before it adds a child table.
		tables.add(table);
		return table;
	}

	/**
	 * @return the table of the name, or null
	 */
	public Table getTable(String tableName) {
		for (Table table : tables) {
			if (table.getName().equalsIgnoreCase(tableName)) {
				return table;
			}
		}
		return null;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public List<? extends ITable> getTables() {
		return Collections.unmodifiableList(tables);
	}

	@Override
	public List<? extends IView> getViews() {
		return Collections.emptyList();
	}
}
