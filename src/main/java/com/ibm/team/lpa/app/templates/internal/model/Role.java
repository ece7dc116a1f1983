package com.ibm.team.lpa.app.templates.internal.model;

/**
 * A role in a context (project area) of a lifecycle project.
 */
public class Role {

	/**
	 * Both ids stay null until their setters run.
	 */
	private String roleId;
	private String contextId;

	public void setRoleId(String roleId) {
		this.roleId = roleId;
	}

	public void setContextId(String contextId) {
		this.contextId = contextId;
	}

	public String getRoleId() {
		return roleId;
	}

	public String getContextId() {
		return contextId;
	}
}
