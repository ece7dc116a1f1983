package com.ibm.team.repository.common;

/**
 * A group of a user registry, as the roles of the application are.
 */
public interface IExternalGroup {

	/**
	 * The group's name as the user registry holds it.
	 */
	String getName();

	String getDescription();
}
