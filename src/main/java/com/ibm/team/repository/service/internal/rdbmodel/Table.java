/*
 * Collects a table's columns, primary key and indices, each in the order added, and exposes them
 * read-only through the provider's ITable interface. Columns and indices only grow, while
 * setPrimaryKey replaces the key as a whole. Lookups by column name ignore case, as Schema's table
 * lookup does. addIndex returns an existing index rather than adding a second one over the same
 * columns.
 */
package com.ibm.team.repository.service.internal.rdbmodel;

import com.ibm.team.repository.service.db.provider.IColumn;
import com.ibm.team.repository.service.db.provider.IIndex;
import com.ibm.team.repository.service.db.provider.ISchema;
import com.ibm.team.repository.service.db.provider.ITable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A table of the repository's relational model, built column by column.
 */
public class Table implements ITable {

	private final ISchema schema;
	private final String name;
	private final List<Column> columns = new ArrayList<Column>();
	private final List<Column> primaryKey = new ArrayList<Column>();
	private final List<Index> indices = new ArrayList<Index>();

	public Table(ISchema schema, String name) {
		this.schema = schema;
		this.name = name;
	}

	public Column addColumn(String columnName, String sqlType, boolean nullable) {
		Column column = new Column(this, columnName, sqlType, nullable);
		columns.add(column);
		return column;
	}

	public void setPrimaryKey(Column... keyColumns) {
		// Clearing first makes each call replace the key rather than extend it; a call with no
		// columns leaves the table with no key.
		primaryKey.clear();
		Collections.addAll(primaryKey, keyColumns);
	}

	/**
	 * Adds an index over the columns, unless the table has one over the same columns.
	 *
	 * @return the index over the columns
	 */
	public Index addIndex(String indexName, boolean unique, String... columnNames) {
		for (Index index : indices) {
			// Matches only the same names in the same order and case, so (A, B) differs from (B,
			// A); on a match the old index keeps its own name and uniqueness.
			if (index.getColumnNames().equals(java.util.Arrays.asList(columnNames))) {
				return index;
			}
		}
		Index index = new Index(this, indexName, unique, columnNames);
		indices.add(index);
		return index;
	}

	/**
	 * @return the column of the name, or null
	 */
	public Column getColumn(String columnName) {
		for (Column column : columns) {
			if (column.getName().equalsIgnoreCase(columnName)) {
				return column;
			}
		}
		return null;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public ISchema getSchema() {
		return schema;
	}

	@Override
	public List<? extends IColumn> getColumns() {
		return Collections.unmodifiableList(columns);
	}

	@Override
	public List<? extends IColumn> getPrimaryKeyColumns() {
		return Collections.unmodifiableList(primaryKey);
	}

	@Override
	public List<? extends IIndex> getIndices() {
		return Collections.unmodifiableList(indices);
	}

	@Override
	public String toString() {
		return schema.getName() + '.' + name;
	}
}
