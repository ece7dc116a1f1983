package com.ibm.team.process.common;

/**
 * A role a process defines, which members of a process area are given.
 */
public interface IRole {

	/**
	 * The role's id in the process.
	 */
	String getId();

	String getDescription();
}
