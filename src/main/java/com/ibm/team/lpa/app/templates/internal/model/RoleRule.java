/*
 * Two ordered role lists: members holding the source roles get the target roles. The getters hand
 * out the internal lists themselves.
 */
package com.ibm.team.lpa.app.templates.internal.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Members of the source roles get the target roles.
 */
public class RoleRule {

	private final List<Role> sourceRoles = new ArrayList<Role>();
	private final List<Role> targetRoles = new ArrayList<Role>();

	public void addSourceRole(Role role) {
		sourceRoles.add(role);
	}

	public void addTargetRole(Role role) {
		targetRoles.add(role);
	}

	public List<Role> getSourceRoles() {
		return sourceRoles;
	}

	public List<Role> getTargetRoles() {
		return targetRoles;
	}
}
