package com.ibm.team.repository.client.internal;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;

/**
 * Reads what plugin.xml declares under one extension point, from the start of the client platform
 * until its stop.
 */
abstract class ExtensionPointReader {

	private final String extensionPoint;

	private final List<IConfigurationElement> elements = new ArrayList<IConfigurationElement>();

	ExtensionPointReader(String extensionPoint) {
		this.extensionPoint = extensionPoint;
	}

	/**
	 * Adds the point's elements to any already held. A second start before stop adds every element
	 * again. Without an extension registry it reads nothing.
	 */
	public synchronized void start() {
		IExtensionRegistry registry = Platform.getExtensionRegistry();
		if (registry != null) {
			elements.addAll(Arrays.asList(registry.getConfigurationElementsFor(extensionPoint)));
		}
	}

	/**
	 * Empties the list, so a later start reads the point afresh.
	 */
	public synchronized void stop() {
		elements.clear();
	}
}
