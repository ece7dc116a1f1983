package com.ibm.team.repository.service.internal.userregistry;

import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.ServiceRegistry;
import com.ibm.team.repository.service.internal.property.RepositoryServiceProperties;
import com.ibm.team.repository.service.jts.internal.userregistry.ldap.LDAPUserRegistryProvider;
import com.ibm.team.repository.service.userregistry.provider.IUserRegistry;
import com.ibm.team.repository.service.userregistry.provider.IUserRegistryProviderService;

import java.io.File;
import java.io.IOException;

import org.mortbay.jetty.security.UserRealm;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

/**
 * Makes the user registry that <code>user.registry.type</code> names, LDAP (made by
 * {@link LDAPUserRegistryProvider}) or by default the server's own file of users
 * (<code>user.registry.file</code> in the data directory), and registers its realm as an OSGi
 * service, which the web server's activator gives the web apps.
 */
public class UserRegistryProviderService extends AbstractService implements IUserRegistryProviderService {

	private static final String USER_REGISTRY_FILE = "user.registry.file"; //$NON-NLS-1$
	private static final String USER_REGISTRY_TYPE = "user.registry.type"; //$NON-NLS-1$

	private IUserRegistry registry;
	private ServiceRegistration realmRegistration;

	@Override
	protected void activate() {
		super.activate();
		// Only "LDAP", in any case, picks the LDAP registry. Any other value picks the file
		// registry, and so does an unset one, since equalsIgnoreCase(null) is false.
		if ("LDAP".equalsIgnoreCase(getStringConfigProperty(USER_REGISTRY_TYPE))) { //$NON-NLS-1$
			registry = getService(LDAPUserRegistryProvider.class).createUserRegistry();
		} else {
			File file = new File(RepositoryServiceProperties.getDataDirectory(), getStringConfigProperty(USER_REGISTRY_FILE));
			try {
				registry = new FileUserRegistry(file);
			} catch (IOException e) {
				// An unreadable users file fails activation, so the service never runs without a
				// registry.
				throw new IllegalStateException("The users could not be read from " + file, e); //$NON-NLS-1$
			}
		}
		BundleContext bundleContext = ServiceRegistry.getInstance().getBundleContext();
		// With no bundle context the realm is not registered, but the registry is still made and
		// getUserRegistry still returns it.
		if (bundleContext != null) {
			realmRegistration = bundleContext.registerService(UserRealm.class.getName(), new UserRegistryRealm(registry), null);
		}
	}

	@Override
	protected void deactivate() {
		if (realmRegistration != null) {
			realmRegistration.unregister();
			// Cleared so that a second deactivate does not unregister again, which OSGi rejects
			// with an IllegalStateException.
			realmRegistration = null;
		}
		super.deactivate();
	}

	/**
	 * Null until activate has run.
	 */
	public IUserRegistry getUserRegistry() {
		return registry;
	}
}
