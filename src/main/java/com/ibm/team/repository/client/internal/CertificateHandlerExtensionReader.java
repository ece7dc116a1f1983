package com.ibm.team.repository.client.internal;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;

/**
 * Reads the handlers of untrusted server certificates that plugin.xml declares under {@value #EXTENSION_POINT}, from the start of the
 * client platform until its stop.
 */
public final class CertificateHandlerExtensionReader {

	public static final CertificateHandlerExtensionReader INSTANCE = new CertificateHandlerExtensionReader();

	public static final String EXTENSION_POINT = "com.ibm.team.repository.client.certificateHandler"; //$NON-NLS-1$

	private final List<IConfigurationElement> elements = new ArrayList<IConfigurationElement>();

	private CertificateHandlerExtensionReader() {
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
