package com.ibm.team.repository.service.internal.registry;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;

/**
 * The extension registry as clients see it. The plug-in's attributes hold no "%key" translations,
 * so clients see the elements as declared.
 */
public class ClientLocalizingExtensionRegistry {

	private static final ClientLocalizingExtensionRegistry fgDefault = new ClientLocalizingExtensionRegistry();

	public static ClientLocalizingExtensionRegistry getDefault() {
		return fgDefault;
	}

	public IConfigurationElement[] getConfigurationElementsFor(String namespace, String extensionPointName) {
		// Without a running platform there is no registry, and callers get an empty array rather
		// than null.
		if (Platform.getExtensionRegistry() == null) {
			return new IConfigurationElement[0];
		}
		return Platform.getExtensionRegistry().getConfigurationElementsFor(namespace, extensionPointName);
	}
}
