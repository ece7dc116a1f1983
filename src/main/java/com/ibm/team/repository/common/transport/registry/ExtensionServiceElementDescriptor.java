package com.ibm.team.repository.common.transport.registry;

import com.ibm.team.repository.common.transport.TeamServiceRegistryException;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;

/**
 * A service declared by an element of the extension registry whose attribute <code>class</code>
 * names the implementation, which must be an instance of the given service type.
 */
public class ExtensionServiceElementDescriptor<T> implements IExtensionServiceElementDescriptor<T> {

	private static final String CLASS_ATTRIBUTE = "class"; //$NON-NLS-1$

	private final IConfigurationElement element;
	private final Class<T> serviceType;
	/**
	 * Copy on write, so listeners can be added or removed while others are being told.
	 */
	private final List<IExtensionServiceElementDescriptorListener<T>> listeners = new CopyOnWriteArrayList<IExtensionServiceElementDescriptorListener<T>>();

	private boolean started;
	private T implementation;

	public ExtensionServiceElementDescriptor(IConfigurationElement element, Class<T> serviceType) {
		this.element = element;
		this.serviceType = serviceType;
	}

	@Override
	public void start() {
		synchronized (this) {
			// Only the first start tells the listeners; a repeated start returns at once.
			if (started) {
				return;
			}
			started = true;
		}
		// Told outside the lock, so the descriptor is not held while listeners run.
		for (IExtensionServiceElementDescriptorListener<T> listener : listeners) {
			listener.activated(this);
		}
	}

	@Override
	public void stop() throws TeamServiceRegistryException {
		synchronized (this) {
			// A stop before any start, or after a stop, does nothing.
			if (!started) {
				return;
			}
		}
		// The listeners still reach the implementation while they are told, so they can tell
		// whether it is the one they use.
		for (IExtensionServiceElementDescriptorListener<T> listener : listeners) {
			listener.deactivated(this);
		}
		// Cleared only after the listeners, so a start after this creates a fresh implementation.
		synchronized (this) {
			started = false;
			implementation = null;
		}
	}

	@Override
	public synchronized T getImplementation() throws TeamServiceRegistryException {
		if (!started) {
			throw new TeamServiceRegistryException("The service " + element.getAttribute(CLASS_ATTRIBUTE) + " is not started"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		// Created once under the lock. A failed creation leaves it null, so the next call tries
		// again.
		if (implementation == null) {
			Object created;
			try {
				created = element.createExecutableExtension(CLASS_ATTRIBUTE);
			} catch (CoreException e) {
				throw new TeamServiceRegistryException("Could not create the service " + element.getAttribute(CLASS_ATTRIBUTE), e); //$NON-NLS-1$
			}
			// Checked here so a wrongly declared class fails with a registry exception rather than
			// a cast failure at the caller.
			if (!serviceType.isInstance(created)) {
				throw new TeamServiceRegistryException(created.getClass().getName() + " is not a " + serviceType.getName()); //$NON-NLS-1$
			}
			implementation = serviceType.cast(created);
		}
		return implementation;
	}

	@Override
	public void addListener(IExtensionServiceElementDescriptorListener<T> listener) {
		listeners.add(listener);
	}

	@Override
	public void removeListener(IExtensionServiceElementDescriptorListener<T> listener) {
		listeners.remove(listener);
	}
}
