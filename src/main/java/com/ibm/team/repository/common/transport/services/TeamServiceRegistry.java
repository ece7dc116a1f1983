package com.ibm.team.repository.common.transport.services;

import com.ibm.team.repository.service.ServiceRegistry;

import org.eclipse.core.runtime.Platform;

/**
 * Starts the server's services for work that may run before them.
 */
public final class TeamServiceRegistry {

	public static final TeamServiceRegistry INSTANCE = new TeamServiceRegistry();

	private TeamServiceRegistry() {
	}

	/**
	 * Starts the services declared in the extension registry, unless they run already.
	 *
	 * @param args the arguments of the program that starts them; none is read
	 */
	public void start(String[] args) {
		ServiceRegistry registry = ServiceRegistry.getInstance();
		registry.start(Platform.getExtensionRegistry(), registry.getBundleContext());
	}
}
