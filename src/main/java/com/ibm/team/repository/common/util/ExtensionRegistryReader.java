package com.ibm.team.repository.common.util;

import com.ibm.team.repository.common.LogFactory;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.IRegistryEventListener;
import org.eclipse.core.runtime.Platform;

/**
 * Reads one extension point of {@link Platform#getExtensionRegistry()}: on {@link #start()} each
 * configuration element of its extensions is handed to {@link #handleExtensionAdded}, and the
 * descriptor made of it to every listener. Until {@link #stop()}, extensions added to or removed
 * from the registry are handed on the same way, a removed element with the descriptor made of it.
 * Without a registry there is nothing to read.
 */
public abstract class ExtensionRegistryReader<T> {

	private final String namespace;
	private final String extensionPointName;
	/**
	 * Listeners added after start are not told of elements read before.
	 */
	private final List<ExtensionRegistryReaderListener<T>> listeners = new CopyOnWriteArrayList<ExtensionRegistryReaderListener<T>>();
	/**
	 * Keeps the order elements were added in, for getDescriptors. It is guarded by its own lock,
	 * apart from the lock on this.
	 */
	private final Map<IConfigurationElement, T> descriptors = new LinkedHashMap<IConfigurationElement, T>();
	private IExtensionRegistry registry;

	private final IRegistryEventListener registryListener = new IRegistryEventListener() {
		public void added(IExtension[] extensions) {
			for (IExtension extension : extensions) {
				added(extension);
			}
		}

		private void added(IExtension extension) {
			for (IConfigurationElement element : extension.getConfigurationElements()) {
				try {
					// May be null; the null is stored, so removal still finds the element while
					// getDescriptors skips it.
					T descriptor = handleExtensionAdded(element);
					synchronized (descriptors) {
						descriptors.put(element, descriptor);
					}
					for (ExtensionRegistryReaderListener<T> listener : listeners) {
						listener.handleExtensionAdded(element, descriptor);
					}
				} catch (Exception e) {
					LogFactory.getLog(namespace).error(NLS.bind("Could not read an extension of {0}.{1}", namespace, extensionPointName), e); //$NON-NLS-1$
				}
			}
		}

		public void removed(IExtension[] extensions) {
			for (IExtension extension : extensions) {
				for (IConfigurationElement element : extension.getConfigurationElements()) {
					T descriptor;
					synchronized (descriptors) {
						// Forgotten before the handlers run, so it goes even if they fail. An
						// unrecorded element gets a null descriptor.
						descriptor = descriptors.remove(element);
					}
					try {
						handleExtensionRemoved(element, descriptor);
						for (ExtensionRegistryReaderListener<T> listener : listeners) {
							listener.handleExtensionRemoved(element, descriptor);
						}
					} catch (Exception e) {
						LogFactory.getLog(namespace).error(NLS.bind("Could not remove an extension of {0}.{1}", namespace, extensionPointName), e); //$NON-NLS-1$
					}
				}
			}
		}

		// Extension points themselves coming or going are ignored.
		public void added(IExtensionPoint[] extensionPoints) {
		}

		public void removed(IExtensionPoint[] extensionPoints) {
		}
	};

	protected ExtensionRegistryReader(String namespace, String extensionPointName) {
		this.namespace = namespace;
		this.extensionPointName = extensionPointName;
	}

	public void addListener(ExtensionRegistryReaderListener<T> listener) {
		listeners.add(listener);
	}

	public void start() {
		IExtensionRegistry reg = Platform.getExtensionRegistry();
		IExtensionPoint point = reg == null ? null : reg.getExtensionPoint(namespace, extensionPointName);
		// With no registry or no such extension point, nothing is read and stop does nothing.
		if (point == null) {
			return;
		}
		synchronized (this) {
			registry = reg;
			// Registered before the present extensions are read, so one added meanwhile is not
			// missed.
			reg.addListener(registryListener, point.getUniqueIdentifier());
		}
		registryListener.added(point.getExtensions());
	}

	/**
	 * Stops following the registry and forgets the elements read; {@link #handleStopped()} is
	 * called.
	 */
	public void stop() {
		synchronized (this) {
			if (registry != null) {
				registry.removeListener(registryListener);
				registry = null;
			}
		}
		synchronized (descriptors) {
			// Forgotten without calling handleExtensionRemoved or the listeners; handleStopped is
			// the only hook.
			descriptors.clear();
		}
		handleStopped();
	}

	/**
	 * @return the descriptors made of the elements read, in the order they were added
	 */
	public List<T> getDescriptors() {
		// A copy, so callers iterate without the lock.
		List<T> result = new ArrayList<T>();
		synchronized (descriptors) {
			for (T descriptor : descriptors.values()) {
				if (descriptor != null) {
					result.add(descriptor);
				}
			}
		}
		return result;
	}

	/**
	 * @return the descriptor of the element, or null
	 */
	protected T handleExtensionAdded(IConfigurationElement element) {
		// With this default every descriptor is null and getDescriptors stays empty.
		return null;
	}

	protected void handleExtensionRemoved(IConfigurationElement element, T descriptor) {
	}

	/**
	 * Called by {@link #stop()}.
	 */
	protected void handleStopped() {
	}
}
