package com.ibm.team.repository.service.userregistry.provider;

import com.ibm.team.repository.common.IExternalUser;
import com.ibm.team.repository.common.TeamRepositoryException;

/**
 * A registry of users and their groups, against which users log in. The groups name the
 * application's roles, such as JazzAdmins.
 */
public interface IUserRegistry {

	/**
	 * @throws com.ibm.team.repository.common.UnknownUserException if the registry does not
	 *             know the user
	 */
	IExternalUser fetchUser(String userId) throws TeamRepositoryException;

	/**
	 * The groups the user belongs to, which name the application's roles.
	 */
	String[] fetchGroupsForUser(String userId) throws TeamRepositoryException;

	/**
	 * Whether the password is the user's.
	 */
	boolean validateUserCredentials(String userId, String password);

	boolean isQueryable();

	boolean isWriteable();

	/**
	 * The contributor properties the registry keeps, which cannot be changed in the repository.
	 */
	String[] listAllReadOnlyAttributes() throws TeamRepositoryException;

	/**
	 * @throws DuplicateUserException if the registry knows the user already
	 */
	void addExternalUser(String userId, String password, String name, String emailAddress, String[] groups, boolean passwordIsDigested) throws TeamRepositoryException;

	/**
	 * Changes a user the registry already knows.
	 */
	void updateExternalUser(String userId, String name, String emailAddress, String[] groups) throws TeamRepositoryException;

	void removeExternalUser(String userId) throws TeamRepositoryException;

	/**
	 * Gives the user the new password; the caller has checked the old one, <code>password</code>.
	 */
	void changePassword(String userId, String password, String newPassword, boolean passwordIsDigested) throws TeamRepositoryException;
}
