package com.ibm.team.repository.common.transport.registry;

/**
 * Told when the service of an {@link IExtensionServiceElementDescriptor} becomes available or goes
 * away.
 */
public interface IExtensionServiceElementDescriptorListener<T> {

	void activated(IExtensionServiceElementDescriptor<T> descriptor);

	/**
	 * Called while the descriptor can still hand out its implementation.
	 */
	void deactivated(IExtensionServiceElementDescriptor<T> descriptor);
}
