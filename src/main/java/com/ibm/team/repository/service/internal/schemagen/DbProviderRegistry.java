/*
 * Keeps the database providers contributed through the extension registry, keyed by vendor name in
 * upper case. start fills the map with one started descriptor per contributed element that names a
 * vendor, getProviderServiceDescriptor looks one up, and stop stops each descriptor and empties
 * the map. All three are synchronized on the instance, so a lookup never sees the map while start
 * or stop is changing it.
 */
package com.ibm.team.repository.service.internal.schemagen;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.transport.TeamServiceRegistryException;
import com.ibm.team.repository.common.transport.registry.ExtensionServiceElementDescriptor;
import com.ibm.team.repository.common.transport.registry.IExtensionServiceElementDescriptor;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.db.provider.IDbProvider;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;

/**
 * The database providers that plugin.xml contributes to the extension point
 * com.ibm.team.repository.service.dbProvider, as <code>&lt;dbProvider vendor="DERBY"
 * class="an IDbProvider"/&gt;</code>, by vendor name (matched without regard to case).
 */
public class DbProviderRegistry {

	public static final String EXTENSION_POINT = "com.ibm.team.repository.service.dbProvider"; //$NON-NLS-1$

	private static final String VENDOR_ATTRIBUTE = "vendor"; //$NON-NLS-1$

	private static final Log LOG = LogFactory.getLog(DbProviderRegistry.class);

	private final Map<String, IExtensionServiceElementDescriptor<IDbProvider>> descriptors = new HashMap<String, IExtensionServiceElementDescriptor<IDbProvider>>();

	/**
	 * Reads the contributed providers and starts their descriptors.
	 */
	public synchronized void start() {
		IExtensionRegistry registry = Platform.getExtensionRegistry();
		// With no extension registry the map stays empty, so every later lookup throws.
		if (registry == null) {
			LOG.warn("No extension registry: no database provider is known"); //$NON-NLS-1$
			return;
		}
		for (IConfigurationElement element : registry.getConfigurationElementsFor(EXTENSION_POINT)) {
			String vendor = element.getAttribute(VENDOR_ATTRIBUTE);
			// An element without a vendor is logged and skipped, and no descriptor is made or
			// started for it.
			if (vendor == null) {
				LOG.error("A database provider of " + element.getContributor().getName() + " names no vendor"); //$NON-NLS-1$ //$NON-NLS-2$
				continue;
			}
			ExtensionServiceElementDescriptor<IDbProvider> descriptor = new ExtensionServiceElementDescriptor<IDbProvider>(element, IDbProvider.class);
			descriptor.start();
			// Upper-casing with Locale.ENGLISH keeps the key independent of the default locale, so
			// "derby" and "Derby" both become "DERBY"; a second element for the same vendor
			// replaces the first in the map.
			descriptors.put(vendor.toUpperCase(Locale.ENGLISH), descriptor);
		}
	}

	/**
	 * Stops the descriptors, which tells their listeners, and forgets them.
	 */
	public synchronized void stop() {
		for (IExtensionServiceElementDescriptor<IDbProvider> descriptor : descriptors.values()) {
			// A failure to stop one descriptor is only logged, so the loop still stops the rest
			// and the map is cleared afterwards.
			try {
				descriptor.stop();
			} catch (TeamServiceRegistryException e) {
				LOG.error(e.getMessage(), e);
			}
		}
		descriptors.clear();
	}

	/**
	 * @throws TeamRepositoryException if no provider is contributed for the vendor
	 */
	public synchronized IExtensionServiceElementDescriptor<IDbProvider> getProviderServiceDescriptor(String vendor) throws TeamRepositoryException {
		// The vendor is upper-cased the same way as in start, so the lookup ignores case; a null
		// vendor throws NullPointerException here.
		IExtensionServiceElementDescriptor<IDbProvider> descriptor = descriptors.get(vendor.toUpperCase(Locale.ENGLISH));
		if (descriptor == null) {
			throw new TeamRepositoryException(NLS.bind("No database provider is contributed for the vendor {0}", vendor)); //$NON-NLS-1$
		}
		return descriptor;
	}
}
