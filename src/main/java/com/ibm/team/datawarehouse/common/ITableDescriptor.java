package com.ibm.team.datawarehouse.common;

/**
 * A table of a data warehouse snapshot.
 */
public interface ITableDescriptor {

	String getName();

	void setName(String name);
}
