package com.ibm.team.repository.common.util;

import java.util.List;

import org.eclipse.core.runtime.IConfigurationElement;

/**
 * Told of the extensions an {@link ExtensionRegistryReader} reads, with the descriptor the reader
 * made of each.
 */
public interface ExtensionRegistryReaderListener<T> {

	/**
	 * The descriptor may be null. An exception is logged by the reader and keeps later listeners
	 * from hearing of this element.
	 */
	void handleExtensionAdded(IConfigurationElement element, T descriptor) throws Exception;

	/**
	 * The descriptor is null for an element the reader never recorded.
	 */
	void handleExtensionRemoved(IConfigurationElement element, T descriptor) throws Exception;

	void handleBundleStarted(String bundleSymbolicName, List<IConfigurationElement> elements, List<T> descriptors) throws Exception;

	void handleBundleStopped(String bundleSymbolicName, List<IConfigurationElement> elements, List<T> descriptors) throws Exception;
}
