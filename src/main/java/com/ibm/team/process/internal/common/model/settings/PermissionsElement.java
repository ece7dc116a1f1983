package com.ibm.team.process.internal.common.model.settings;

import org.w3c.dom.Element;

/**
 * The permissions of a configuration: the operations each role may run.
 */
public class PermissionsElement extends ProcessConfigurationElement {

	public PermissionsElement(Element element) {
		super(element);
	}

	/**
	 * @return the permissions of the role, or null when the role has none here
	 */
	public PermissionsRoleElement getRole(String roleId) {
		// Only the first role child with that id is returned, so a later one with the same id is
		// never reached.
		Element role = getChild("role", roleId); //$NON-NLS-1$
		return role == null ? null : new PermissionsRoleElement(role);
	}
}
