/*
 * Declares a permission check service whose methods return normally when the check passes and
 * otherwise throw PermissionDeniedException. It also defines constants for user group names and
 * for read access policy names.
 */
package com.ibm.team.repository.common.service;

import com.ibm.team.repository.common.PermissionDeniedException;

public interface IPermissionService {
	
	String JAZZ_GUESTS = "JazzGuests";
	String JAZZ_USERS = "JazzUsers";
	
	String JAZZ_ADMINS = "JazzAdmins";
	String JAZZ_DW_ADMINS = "JazzDWAdmins";
	String JAZZ_PROJECT_ADMINS = "JazzProjectAdmins";
	/**
	 * Collects all five group constants above, with the admin groups first, for code that iterates
	 * over every group.
	 */
	String[] ALL_GROUPS = new String[] { JAZZ_ADMINS, JAZZ_DW_ADMINS, JAZZ_GUESTS, JAZZ_USERS, JAZZ_PROJECT_ADMINS};
	
	public static final String PUBLIC_READ_ACCESS_POLICY = "PUBLIC";
	public static final String PROTECTED_READ_ACCESS_POLICY = "PROTECTED";
	public static final String APPLICATION_MANAGED_READ_ACCESS_POLICY = "APPLICATION_MANAGED";
	public static final String INTERNAL_POLICY = "INTERNAL";

	void assertPermission(String permissionId) throws PermissionDeniedException;
	
	void assertJazzAdmins() throws PermissionDeniedException;
	
	void assertPermissionWithMessage(String permission, String message)  throws PermissionDeniedException;

}
