package com.ibm.rational.datacollection.model;

/**
 * A fact table, which may be partitioned by another fact table.
 */
public class FactTableMapping extends TableMapping {

	/**
	 * Null when the table is not partitioned. MapGroupStorage.initReplaceMap also clears this
	 * table's replace flag.
	 */
	private FactTableMapping partitionTableMapping;

	public FactTableMapping(String name, String schema, String surrogateKey, String mapURI) {
		super(name, schema, surrogateKey, mapURI);
	}

	public FactTableMapping getPartitionTableMapping() {
		return partitionTableMapping;
	}

	public void setPartitionTableMapping(FactTableMapping partitionTableMapping) {
		this.partitionTableMapping = partitionTableMapping;
	}
}
