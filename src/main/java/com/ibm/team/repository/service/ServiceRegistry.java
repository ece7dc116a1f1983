package com.ibm.team.repository.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.osgi.framework.BundleContext;

/**
 * Creates the services that plugin.xml declares under the serviceProvider extension point, each
 * with the interfaces it provides, the services it requires and its configuration properties'
 * defaults; activates each after the services it requires, and deactivates them in reverse order.
 */
public class ServiceRegistry {

	public static final String EXTENSION_POINT = "com.ibm.team.repository.service.serviceProvider"; //$NON-NLS-1$

	private static final Log LOG = LogFactory.getLog(ServiceRegistry.class);

	private static final ServiceRegistry INSTANCE = new ServiceRegistry();

	private final Map<String, Object> servicesByInterface = new HashMap<String, Object>();
	private final Map<Object, IConfigurationElement> declarations = new IdentityHashMap<Object, IConfigurationElement>();
	private final List<Object> active = new ArrayList<Object>();
	private BundleContext bundleContext;

	public static ServiceRegistry getInstance() {
		return INSTANCE;
	}

	/**
	 * Creates and activates the declared services, unless they are running already.
	 *
	 * @param bundleContext the context of the bundle the services run in, through which they
	 *        register OSGi services; null outside OSGi
	 */
	public synchronized void start(IExtensionRegistry registry, BundleContext bundleContext) {
		// Non-empty declarations mean the services run; stop() clears them so start can run again.
		if (!declarations.isEmpty()) {
			return;
		}
		// Set before any service activates, so activate() can read it through getBundleContext().
		this.bundleContext = bundleContext;
		for (IConfigurationElement element : registry.getConfigurationElementsFor(EXTENSION_POINT)) {
			try {
				// A service that cannot be created is logged and skipped; the interfaces it
				// provides stay unregistered.
				Object service = element.createExecutableExtension("implementation"); //$NON-NLS-1$
				declarations.put(service, element);
				for (IConfigurationElement provides : element.getChildren("provides")) { //$NON-NLS-1$
					// If two services provide one interface, the later one replaces the earlier.
					servicesByInterface.put(provides.getAttribute("interface"), service); //$NON-NLS-1$
				}
			} catch (CoreException e) {
				LOG.error("Could not create the service " + element.getAttribute("implementation"), e); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
		// Among services that do not require one another, the order is that of the identity map,
		// which is unspecified.
		for (Object service : new ArrayList<Object>(declarations.keySet())) {
			activate(service, new ArrayList<Object>());
		}
	}

	private void activate(Object service, List<Object> path) {
		// The path guards against cycles: with A requiring B and B requiring A, B activates before
		// A does.
		if (active.contains(service) || path.contains(service)) {
			return;
		}
		path.add(service);
		for (IConfigurationElement requires : declarations.get(service).getChildren("requires")) { //$NON-NLS-1$
			Object required = servicesByInterface.get(requires.getAttribute("interface")); //$NON-NLS-1$
			// A required interface that no service provides is passed over.
			if (required != null) {
				activate(required, path);
			}
		}
		// A RuntimeException from activate() leaves start, and the services not yet reached stay
		// inactive.
		if (service instanceof AbstractService) {
			((AbstractService) service).activate();
		}
		// Added after everything it requires, so the list is an activation order and its reverse a
		// safe deactivation order.
		active.add(service);
	}

	/**
	 * Deactivates the services, the last activated first, and forgets them.
	 */
	public synchronized void stop() {
		List<Object> services = new ArrayList<Object>(active);
		Collections.reverse(services);
		for (Object service : services) {
			if (service instanceof AbstractService) {
				// One failed deactivation does not keep the others from running.
				try {
					((AbstractService) service).deactivate();
				} catch (RuntimeException e) {
					LOG.error("Could not deactivate " + service.getClass().getName(), e); //$NON-NLS-1$
				}
			}
		}
		active.clear();
		declarations.clear();
		servicesByInterface.clear();
		bundleContext = null;
	}

	public synchronized BundleContext getBundleContext() {
		return bundleContext;
	}

	public synchronized Object getService(String serviceInterfaceName) {
		return servicesByInterface.get(serviceInterfaceName);
	}

	/**
	 * The <code>componentId</code> of a service's declaration, by default the repository's
	 * namespace.
	 */
	synchronized String getComponentId(Object service) {
		IConfigurationElement declaration = declarations.get(service);
		String componentId = declaration == null ? null : declaration.getAttribute("componentId"); //$NON-NLS-1$
		// Services without a declaration get this default as well.
		return componentId == null ? "com.ibm.team.repository" : componentId; //$NON-NLS-1$
	}

	/**
	 * The default a service's declaration gives a configuration property, or null.
	 */
	synchronized String getConfigurationDefault(Object service, String name) {
		IConfigurationElement declaration = declarations.get(service);
		if (declaration != null) {
			// The first property of the name wins.
			for (IConfigurationElement property : declaration.getChildren("configurationProperty")) { //$NON-NLS-1$
				if (name.equals(property.getAttribute("name"))) { //$NON-NLS-1$
					return property.getAttribute("default"); //$NON-NLS-1$
				}
			}
		}
		return null;
	}
}
