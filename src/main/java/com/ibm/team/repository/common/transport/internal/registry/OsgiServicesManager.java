package com.ibm.team.repository.common.transport.internal.registry;

import com.ibm.team.repository.common.transport.TeamServiceRegistryException;
import com.ibm.team.repository.service.ServiceRegistry;

/**
 * Finds the services the server's registry holds, by the interface they provide.
 */
public final class OsgiServicesManager {

    public static final OsgiServicesManager INSTANCE = new OsgiServicesManager();

    private OsgiServicesManager() {
    }

    /**
     * @throws TeamServiceRegistryException if no service provides the interface
     */
    public Object getServiceByClass(Class<?> serviceInterface) throws TeamServiceRegistryException {
        // Looked up by the interface's fully qualified name, so the service must be registered
        // under that name.
        Object service = ServiceRegistry.getInstance().getService(serviceInterface.getName());
        // Throws rather than returning null, so callers need no null check.
        if (service == null) {
            throw new TeamServiceRegistryException("No service is registered for " + serviceInterface.getName()); //$NON-NLS-1$
        }
        return service;
    }
}
