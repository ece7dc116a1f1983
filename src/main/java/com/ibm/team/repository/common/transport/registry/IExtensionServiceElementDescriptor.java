package com.ibm.team.repository.common.transport.registry;

import com.ibm.team.repository.common.transport.TeamServiceRegistryException;

/**
 * A service contributed by an element of the extension registry: its implementation is created
 * when it is first asked for, while the descriptor is started. Listeners are told when it starts
 * and stops.
 */
public interface IExtensionServiceElementDescriptor<T> {

	/**
	 * Makes the service available and tells the listeners.
	 */
	void start();

	/**
	 * Tells the listeners that the service goes away and drops its implementation.
	 */
	void stop() throws TeamServiceRegistryException;

	/**
	 * @return the implementation, created on the first call
	 * @throws TeamServiceRegistryException if the descriptor is not started or the implementation
	 *             cannot be created
	 */
	T getImplementation() throws TeamServiceRegistryException;

	/**
	 * In ExtensionServiceElementDescriptor a listener hears only starts and stops after it is
	 * added, once for each time it was added.
	 */
	void addListener(IExtensionServiceElementDescriptorListener<T> listener);

	/**
	 * There, this removes one registration; removing an unknown listener does nothing.
	 */
	void removeListener(IExtensionServiceElementDescriptorListener<T> listener);
}
