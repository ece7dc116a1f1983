/*
 * Holds one column of the relational model, with its owning table, name, SQL type text and
 * nullability, all fixed at construction and read back through the provider's IColumn interface.
 */
package com.ibm.team.repository.service.internal.rdbmodel;

import com.ibm.team.repository.service.db.provider.IColumn;
import com.ibm.team.repository.service.db.provider.ITable;

/**
 * A column of a table of the repository's relational model.
 */
public class Column implements IColumn {

	private final ITable table;
	private final String name;
	/**
	 * The type as the provider spells it, kept as plain text and not checked here.
	 */
	private final String sqlType;
	private final boolean nullable;

	public Column(ITable table, String name, String sqlType, boolean nullable) {
		this.table = table;
		this.name = name;
		this.sqlType = sqlType;
		this.nullable = nullable;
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
	public String getSqlType() {
		return sqlType;
	}

	@Override
	public boolean isNullable() {
		return nullable;
	}
}
