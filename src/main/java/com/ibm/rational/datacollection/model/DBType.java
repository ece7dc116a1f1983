package com.ibm.rational.datacollection.model;

/**
 * The databases a resource group or the warehouse can be.
 */
public enum DBType {
	/**
	 * Each DB2 variant is its own constant, so a check for DB2 alone misses DB2Z and DB2I.
	 */
	DB2, DB2Z, DB2I, ORACLE, SQLSERVER, DERBY, DERBYCLIENT
}
