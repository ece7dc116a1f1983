/*
 * Collects the key jars declared on the extension point into a descriptor list that start fills,
 * getDescriptors copies and stop clears. Call start before getDescriptors, since the list begins
 * empty. Every method is synchronized on the instance, and calling start twice without stop adds
 * each descriptor again.
 */
package com.ibm.team.repository.service.internal.license;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;

/**
 * The licence key jars installed with the server: the elements &lt;key id="…" path="…"/&gt; of the
 * extension point com.ibm.team.repository.service.licenseKey, the path a resource of the server.
 */
public class LicenseKeyExtensionRegistry {

    public static final String EXTENSION_POINT = "com.ibm.team.repository.service.licenseKey"; //$NON-NLS-1$

    private static final Log LOG = LogFactory.getLog(LicenseKeyExtensionRegistry.class);

    private final List<LicenseKeyElementDescriptor> descriptors = new ArrayList<LicenseKeyElementDescriptor>();

    public synchronized void start() {
        IExtensionRegistry registry = Platform.getExtensionRegistry();
        // Outside a running platform there is no registry, so the list stays empty.
        if (registry == null) {
            return;
        }
        for (IConfigurationElement element : registry.getConfigurationElementsFor(EXTENSION_POINT)) {
            String path = element.getAttribute("path"); //$NON-NLS-1$
            // The path is resolved against this class's class loader. A missing path attribute or
            // a resource that cannot be resolved is logged and skipped.
            URL url = path == null ? null : LicenseKeyExtensionRegistry.class.getClassLoader().getResource(path);
            if (url == null) {
                LOG.warn("The licence key " + path + " of " + element.getContributor().getName() + " is not found"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                continue;
            }
            descriptors.add(new LicenseKeyElementDescriptor(element.getAttribute("id"), url)); //$NON-NLS-1$
        }
    }

    public synchronized void stop() {
        descriptors.clear();
    }

    public synchronized LicenseKeyElementDescriptor[] getDescriptors() {
        // Returns a copy, so callers iterating it are unaffected by a later stop.
        return descriptors.toArray(new LicenseKeyElementDescriptor[descriptors.size()]);
    }
}
