package com.ibm.team.datawarehouse.common;

import java.util.List;

/**
 * A data warehouse snapshot as the warehouse holds it: its names, version and tables.
 */
public interface ISnapshotDescriptor {

	String getName();

	/**
	 * This is the snapshot's own name, not a table's. getTableDescriptor matches table names.
	 */
	void setName(String name);

	void setDbName(String dbName);

	void setQualifiedDbName(String qualifiedDbName);

	/**
	 * A plain string, stored as given. The model neither parses nor compares versions.
	 */
	String getVersion();

	void setVersion(String version);

	/**
	 * The snapshot's tables; a change to the list changes the snapshot.
	 */
	List<ITableDescriptor> getTableDescriptors();

	/**
	 * @return the table of this name, or null
	 */
	ITableDescriptor getTableDescriptor(String name);
}
