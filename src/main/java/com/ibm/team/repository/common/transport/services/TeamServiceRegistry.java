package com.ibm.team.repository.common.transport.services;

import com.ibm.team.repository.service.ServiceRegistry;

import org.apache.commons.logging.LogFactory;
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
		// Only runtime exceptions are logged and swallowed; errors still reach the caller.
		try {
			// The arguments are not passed on; the extension registry and the bundle context
			// decide what starts.
			registry.start(Platform.getExtensionRegistry(), registry.getBundleContext());
		} catch (RuntimeException e) {
			// a service that cannot start (the database of a running server) is left to the
			// caller's checks, which tell of it
			LogFactory.getLog(TeamServiceRegistry.class).error(e.getMessage(), e);
		}
	}
}
