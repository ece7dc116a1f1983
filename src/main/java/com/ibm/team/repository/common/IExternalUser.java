package com.ibm.team.repository.common;

import java.util.Collection;
import java.util.List;

import org.eclipse.core.runtime.IStatus;

/**
 * A user as a user registry knows it.
 */
public interface IExternalUser {

	/**
	 * The first of the user's ids.
	 */
	String getUserId();

	String getFullName();

	String getEmailAddress();

	/**
	 * Every id the registry holds for the user; getUserId returns the first of them.
	 */
	List<String> getUserIds();

	List<String> getFullNames();

	List<String> getEmailAddresses();

	/**
	 * OK if the registry gave the user an id and a name, else an error naming what is missing.
	 */
	IStatus isValidUser();

	/**
	 * OK if the registry gave the user a value of each of the properties (userId, name,
	 * emailAddress), else an error naming those missing.
	 */
	IStatus isValidUser(Collection<String> properties);
}
