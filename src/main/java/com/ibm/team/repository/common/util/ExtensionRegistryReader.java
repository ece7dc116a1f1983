package com.ibm.team.repository.common.util;

import com.ibm.team.repository.common.LogFactory;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;

/**
 * Reads one extension point of {@link Platform#getExtensionRegistry()}: on {@link #start()} each
 * configuration element of its extensions is handed to {@link #handleExtensionAdded}, and the
 * descriptor made of it to every listener. Without a registry there is nothing to read.
 */
public abstract class ExtensionRegistryReader<T> {

	private final String namespace;
	private final String extensionPointName;
	private final List<ExtensionRegistryReaderListener<T>> listeners = new CopyOnWriteArrayList<ExtensionRegistryReaderListener<T>>();

	protected ExtensionRegistryReader(String namespace, String extensionPointName) {
		this.namespace = namespace;
		this.extensionPointName = extensionPointName;
	}

	public void addListener(ExtensionRegistryReaderListener<T> listener) {
		listeners.add(listener);
	}

	public void start() {
		IExtensionRegistry registry = Platform.getExtensionRegistry();
		IExtensionPoint point = registry == null ? null : registry.getExtensionPoint(namespace, extensionPointName);
		if (point == null) {
			return;
		}
		for (IExtension extension : point.getExtensions()) {
			for (IConfigurationElement element : extension.getConfigurationElements()) {
				try {
					T descriptor = handleExtensionAdded(element);
					for (ExtensionRegistryReaderListener<T> listener : listeners) {
						listener.handleExtensionAdded(element, descriptor);
					}
				} catch (Exception e) {
					LogFactory.getLog(namespace).error(NLS.bind("Could not read an extension of {0}.{1}", namespace, extensionPointName), e); //$NON-NLS-1$
				}
			}
		}
	}

	/**
	 * @return the descriptor of the element, or null
	 */
	protected T handleExtensionAdded(IConfigurationElement element) {
		return null;
	}

	protected void handleExtensionRemoved(IConfigurationElement element, T descriptor) {
	}
}
