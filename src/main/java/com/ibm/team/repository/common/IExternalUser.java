package com.ibm.team.repository.common;

import java.util.List;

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

	List<String> getUserIds();

	List<String> getFullNames();

	List<String> getEmailAddresses();

	/**
	 * Whether the registry gave the user an id.
	 */
	boolean isValidUser();
}
