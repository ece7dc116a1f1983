package com.ibm.team.datawarehouse.common;

/**
 * A field (column) of a data warehouse table. Its flags are bits that tell how reports use it
 * (0x10 the time field, 0x20 a list of tags, 0x2000 the archived flag, ...).
 */
public interface IFieldDescriptor {

	String getName();

	void setName(String name);

	/**
	 * The name reports use for the field; the name when none was set.
	 */
	String getQualifiedName();

	/**
	 * Setting null makes getQualifiedName fall back to the name again.
	 */
	void setQualifiedName(String qualifiedName);

	/**
	 * The column's name in the database.
	 */
	String getDbName();

	void setDbName(String dbName);

	FieldKind getFieldKind();

	void setFieldKind(FieldKind fieldKind);

	AggregationKind getAggregationKind();

	void setAggregationKind(AggregationKind aggregationKind);

	/**
	 * The flags combine as bits, so test one with a mask. For example, flags & 0x10 is nonzero for
	 * the time field.
	 */
	int getFlags();

	void setFlags(int flags);

	/**
	 * The table whose key this field refers to, or null.
	 */
	ITableDescriptor getReference();

	void setReference(ITableDescriptor reference);

	/**
	 * The table that holds the field.
	 */
	ITableDescriptor getTableDescriptor();
}
