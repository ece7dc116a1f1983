/*
 * Reads each authenticationType element contributed to the extension point and turns it into a
 * descriptor holding the element's name and its default flag.
 */
package com.ibm.team.datawarehouse.service.internal;

import com.ibm.team.datawarehouse.service.AuthenticationTypeDescriptor;
import com.ibm.team.repository.common.util.ExtensionRegistryReader;

import org.eclipse.core.runtime.IConfigurationElement;

/**
 * The authentication types contributed to com.ibm.team.datawarehouse.service.authenticationType:
 * <code>&lt;authenticationType name="…" default="true|false"/&gt;</code>.
 */
public class AuthenticationTypeRegistry extends ExtensionRegistryReader<AuthenticationTypeDescriptor> {

	public AuthenticationTypeRegistry() {
		super("com.ibm.team.datawarehouse.service", "authenticationType"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Override
	protected AuthenticationTypeDescriptor handleExtensionAdded(IConfigurationElement element) {
		// Boolean.parseBoolean ignores case and gives false for a missing attribute or any text
		// but "true", so "TRUE" marks a default and an absent attribute does not.
		return new AuthenticationTypeDescriptor(element.getAttribute("name"), Boolean.parseBoolean(element.getAttribute("default"))); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
