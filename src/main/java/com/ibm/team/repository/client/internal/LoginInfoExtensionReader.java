package com.ibm.team.repository.client.internal;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;

/**
 * Reads the providers of login information that plugin.xml declares under {@value #EXTENSION_POINT}, from the start of the
 * client platform until its stop.
 */
public final class LoginInfoExtensionReader {

	public static final LoginInfoExtensionReader INSTANCE = new LoginInfoExtensionReader();

	public static final String EXTENSION_POINT = "com.ibm.team.repository.client.loginInfo"; //$NON-NLS-1$

	private final List<IConfigurationElement> elements = new ArrayList<IConfigurationElement>();

	private LoginInfoExtensionReader() {
	}

	public synchronized void start() {
		IExtensionRegistry registry = Platform.getExtensionRegistry();
		if (registry != null) {
			elements.addAll(Arrays.asList(registry.getConfigurationElementsFor(EXTENSION_POINT)));
		}
	}

	public synchronized void stop() {
		elements.clear();
	}
}
