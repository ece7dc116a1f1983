package com.ibm.rational.datacollection.model;

/**
 * How a resource group is read: a database through JDBC, or a reportable REST application.
 */
public enum RGType {
	/**
	 * DB sources carry a DBType in their resource group.
	 */
	DB, REST
}
