package com.ibm.team.process.common;

/**
 * A role a process defines, which members of a process area are given.
 */
public interface IRole {

	/**
	 * The cardinality of a role only one member of an area may hold.
	 */
	int SINGLE_CARDINALITY = 1;

	/**
	 * The cardinality of a role any number of members may hold.
	 */
	int MANY_CARDINALITY = 0;

	/**
	 * The role's id in the process.
	 */
	String getId();

	/**
	 * A cardinality of 0 means many, not none: MANY_CARDINALITY is 0 and SINGLE_CARDINALITY is 1.
	 */
	String getDescription();

	/**
	 * @return {@link #SINGLE_CARDINALITY} or {@link #MANY_CARDINALITY}
	 */
	int getCardinality();
}
