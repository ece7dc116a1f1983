package com.ibm.team.datawarehouse.common;

import java.util.List;

/**
 * A table of a data warehouse snapshot.
 */
public interface ITableDescriptor {

	String getName();

	/**
	 * This is the name the snapshot's getTableDescriptor looks up. Keep it unique within a
	 * snapshot, because the lookup returns the first match.
	 */
	void setName(String name);

	/**
	 * The table's name in the database, with its schema.
	 */
	String getQualifiedDbName();

	void setQualifiedDbName(String qualifiedDbName);

	/**
	 * The name of the snapshot that holds the table.
	 */
	String getSnapshotName();

	/**
	 * This holds the snapshot's name, not a link to the snapshot descriptor, so renaming the
	 * snapshot does not update it.
	 */
	void setSnapshotName(String snapshotName);

	ProviderKind getProviderKind();

	void setProviderKind(ProviderKind providerKind);

	/**
	 * The table's fields, in order; a change to the list changes the table.
	 */
	List<IFieldDescriptor> getPublicFieldDescriptors();

	/**
	 * The field other tables refer to, or null.
	 */
	IFieldDescriptor getKeyFieldDescriptor();

	void setKeyFieldDescriptor(IFieldDescriptor keyField);

	/**
	 * The fields the rows are ordered by, first first.
	 */
	List<IFieldDescriptor> getOrderFieldDescriptors();

	/**
	 * Orders the rows by the field, after the orderings already given.
	 */
	void addOrderFieldDescriptor(IFieldDescriptor field, OrderKind orderKind);

	/**
	 * How the rows are ordered by the field; NONE when they are not.
	 */
	OrderKind getOrderKind(IFieldDescriptor field);
}
