package com.ibm.team.repository.client.internal;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;

/**
 * Reads the login handlers that plugin.xml declares under {@value #EXTENSION_POINT}, from the start of the
 * client platform until its stop.
 */
public final class LoginHandlerExtensionReader {

	public static final LoginHandlerExtensionReader INSTANCE = new LoginHandlerExtensionReader();

	public static final String EXTENSION_POINT = "com.ibm.team.repository.client.loginHandler"; //$NON-NLS-1$

	private final List<IConfigurationElement> elements = new ArrayList<IConfigurationElement>();

	private LoginHandlerExtensionReader() {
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
