package com.ibm.team.process.common;

/**
 * A role that also has a readable name, its label in the process.
 */
public interface IRole2 extends IRole {

	/**
	 * The readable label; getId remains the key that roles are stored by.
	 */
	String getRoleName();
}
