package com.ibm.team.process.internal.common.model.settings;

import org.w3c.dom.Element;

/**
 * The operations one role may run, with their actions.
 */
public class PermissionsRoleElement extends ProcessConfigurationElement {

	public PermissionsRoleElement(Element element) {
		super(element);
	}

	public String getRoleId() {
		// Null when the role element has no id attribute.
		return getAttribute("id"); //$NON-NLS-1$
	}

	/**
	 * @return the operation's permissions, or null when the role has none for it
	 */
	public OperationPermissionsConfiguration getOperation(String operationId) {
		// Only the first operation child with that id is returned. A null id returns the first
		// operation of any id.
		Element operation = getChild("operation", operationId); //$NON-NLS-1$
		return operation == null ? null : new OperationPermissionsConfiguration(operation);
	}
}
