package com.ibm.team.repository.service;

import com.ibm.juno.server.RestServlet;

/**
 * The base of the server's REST resources: a {@link RestServlet} that the service servlet hands the
 * requests under its interface name, and that reaches the other services through the registry.
 */
public abstract class JazzDefaultRestResource extends RestServlet {

	private static final long serialVersionUID = 1L;

	/**
	 * @return the service registered for the interface, or null if none is
	 */
	public <T> T getService(Class<T> serviceInterface) {
		// Class.cast passes null through, and throws ClassCastException if the registered object
		// does not implement the interface.
		return serviceInterface.cast(ServiceRegistry.getInstance().getService(serviceInterface.getName()));
	}
}
