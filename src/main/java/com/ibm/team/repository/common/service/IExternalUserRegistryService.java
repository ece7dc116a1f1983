package com.ibm.team.repository.common.service;

import com.ibm.team.repository.common.IExternalGroup;
import com.ibm.team.repository.common.IExternalUser;
import com.ibm.team.repository.common.TeamRepositoryException;

/**
 * The user registry in use, as the repository's services reach it.
 */
public interface IExternalUserRegistryService {

	/**
	 * The kind of registry, as the setting <code>user.registry.type</code> names it, such as LDAP.
	 */
	String getExternalRegistryType();

	boolean isExternalRegistryWriteable();

	boolean isExternalRegistryQueryable();

	/**
	 * @throws com.ibm.team.repository.common.UnknownUserException if the registry does not
	 *             know the user
	 */
	IExternalUser fetchUser2(String userId) throws TeamRepositoryException;

	String[] fetchGroupsForUser(String userId) throws TeamRepositoryException;

	/**
	 * The groups that name the application's roles.
	 */
	IExternalGroup[] listApplicationGroups2() throws TeamRepositoryException;

	String[] listAllReadOnlyAttributes() throws TeamRepositoryException;

	/**
	 * groups names the groups the new user joins.
	 */
	void addExternalUser(String userId, String password, String name, String emailAddress, String[] groups) throws TeamRepositoryException;

	/**
	 * Unlike addExternalUser, this sets no password; changePassword does that.
	 */
	void updateExternalUser(String userId, String name, String emailAddress, String[] groups) throws TeamRepositoryException;

	/**
	 * @throws com.ibm.team.repository.common.PermissionDeniedException if the old password is
	 *             not the user's
	 */
	void changePassword(String userId, String oldPassword, String newPassword) throws TeamRepositoryException;

	/**
	 * Takes the administrator the registry was made with, ADMIN, out of the registry, so nobody
	 * logs in with its well-known password any more.
	 */
	void disableAdminUser() throws TeamRepositoryException;

	/**
	 * Gives the user a new password and mails it to the addresses (separated by commas), or to the
	 * user's own address if none is given.
	 */
	void resetPassword(String userId, String emailAddresses) throws TeamRepositoryException;
}
