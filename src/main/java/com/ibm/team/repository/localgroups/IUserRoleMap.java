/*
 * Looks up roles by user and users by role; either lookup may throw UserRoleException.
 */
package com.ibm.team.repository.localgroups;

import java.util.Set;

/**
 * Which roles users have.
 */
public interface IUserRoleMap {

	Set<String> getRolesForUser(String userId) throws UserRoleException;

	Set<String> getUsersInRole(String role) throws UserRoleException;
}
