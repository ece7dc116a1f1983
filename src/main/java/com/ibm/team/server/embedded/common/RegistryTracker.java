package com.ibm.team.server.embedded.common;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.packageadmin.PackageAdmin;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

/**
 * Tracks the PackageAdmin and IExtensionRegistry services and reads the web apps declared
 * in the extension registry, at the extension point
 * <code>com.ibm.team.server.embedded.common.webApp</code>:
 * <pre>
 * &lt;extension point="com.ibm.team.server.embedded.common.webApp"&gt;
 *    &lt;webApp contextRoot="/jts" path="webapp"&gt;
 *       &lt;contributor path="more-web-resources"/&gt;   (optional, any number)
 *       &lt;jar path="lib/some.jar"/&gt;                  (optional, any number)
 *    &lt;/webApp&gt;
 * &lt;/extension&gt;
 * </pre>
 * Paths are relative to the root of the bundle that declares the extension (the bundle whose
 * symbolic name is the extension's contributor name).
 * <p>
 * The listeners hear of the web apps once {@link #start()} was called and both services are
 * there; when one of the services goes away, they hear that the web apps were removed.
 */
public class RegistryTracker implements ServiceTrackerCustomizer {

    /**
     * Told when a web app is to be deployed or removed.
     */
    public interface Listener {

        void contextAdded(WebAppContextConfig webAppContextConfig);

        void contextRemoved(WebAppContextConfig webAppContextConfig);
    }

    public static final String WEBAPP_EXTENSION_POINT = "com.ibm.team.server.embedded.common.webApp"; //$NON-NLS-1$

    private static final String ELEMENT_WEBAPP = "webApp"; //$NON-NLS-1$
    private static final String ELEMENT_CONTRIBUTOR = "contributor"; //$NON-NLS-1$
    private static final String ELEMENT_JAR = "jar"; //$NON-NLS-1$
    private static final String ATTRIBUTE_CONTEXT_ROOT = "contextRoot"; //$NON-NLS-1$
    private static final String ATTRIBUTE_PATH = "path"; //$NON-NLS-1$

    private static Log logger = LogFactory.getLog(RegistryTracker.class);

    private final BundleContext context;
    /**
     * Copy-on-write, so listeners can be added while notifications iterate without a lock.
     */
    private final List<Listener> listeners = new CopyOnWriteArrayList<Listener>();

    private PackageAdmin packageAdmin = null;
    private IExtensionRegistry registry = null;
    /**
     * started, the services and contexts are guarded by this.
     */
    private boolean started = false;

    /** The web apps the listeners were told of, or null. */
    private List<WebAppContextConfig> contexts = null;

    public RegistryTracker(BundleContext context) {
        this.context = context;
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    /**
     * Lets the listeners hear of the web apps: until this is called they hear of nothing.
     */
    public void start() {
        synchronized (this) {
            started = true;
        }
        // update takes the lock itself and calls the listeners outside it.
        update();
    }

    public Object addingService(ServiceReference reference) {
        // The object returned here is handed back to removedService, which compares it with the
        // fields.
        Object service = context.getService(reference);
        synchronized (this) {
            // One customizer serves both services, which are told apart by type.
            if (service instanceof PackageAdmin) {
                packageAdmin = (PackageAdmin) service;
            } else if (service instanceof IExtensionRegistry) {
                registry = (IExtensionRegistry) service;
            }
        }
        update();
        return service;
    }

    /**
     * Property changes of the services are ignored.
     */
    public void modifiedService(ServiceReference reference, Object service) {
    }

    public void removedService(ServiceReference reference, Object service) {
        List<WebAppContextConfig> removed = null;
        synchronized (this) {
            // Losing either service removes all web apps. Because contexts becomes null, adding
            // the service again reads the web apps afresh.
            if (service == packageAdmin || service == registry) {
                if (service == packageAdmin) {
                    packageAdmin = null;
                } else {
                    registry = null;
                }
                // Taken and cleared under the lock, so the removal is announced once even if both
                // services go.
                removed = contexts;
                contexts = null;
            }
        }
        if (removed != null) {
            List<WebAppContextConfig> reversed = new ArrayList<WebAppContextConfig>(removed);
            // Web apps are removed in the reverse of their adding order.
            Collections.reverse(reversed);
            for (WebAppContextConfig config : reversed) {
                for (Listener listener : listeners) {
                    try {
                        // A failing listener is logged and does not stop the others.
                        listener.contextRemoved(config);
                    } catch (RuntimeException e) {
                        logger.error("Could not remove the WebApp at " + config.getContextRoot(), e);
                    }
                }
            }
        }
        // Balances the getService call in addingService.
        context.ungetService(reference);
    }

    /**
     * Tells the listeners of the web apps if it is time to and they were not told yet.
     */
    private void update() {
        List<WebAppContextConfig> added;
        synchronized (this) {
            // A non-null contexts means the listeners were told already, so start and
            // addingService racing announce the web apps only once.
            if (!started || packageAdmin == null || registry == null || contexts != null) {
                return;
            }
            // Read under the lock, so registry and packageAdmin cannot be cleared midway.
            contexts = readWebApps();
            added = contexts;
        }
        for (WebAppContextConfig config : added) {
            for (Listener listener : listeners) {
                try {
                    listener.contextAdded(config);
                } catch (RuntimeException e) {
                    logger.error("Could not add the WebApp at " + config.getContextRoot(), e);
                }
            }
        }
    }

    private List<WebAppContextConfig> readWebApps() {
        List<WebAppContextConfig> result = new ArrayList<WebAppContextConfig>();
        for (IConfigurationElement element : registry.getConfigurationElementsFor(WEBAPP_EXTENSION_POINT)) {
            // Other element names at the extension point are skipped.
            if (!ELEMENT_WEBAPP.equals(element.getName())) {
                continue;
            }
            String contributorName = element.getContributor().getName();
            // The contributor name is taken as the bundle's symbolic name.
            Bundle bundle = findBundle(contributorName);
            String contextRoot = element.getAttribute(ATTRIBUTE_CONTEXT_ROOT);
            // A web app with no bundle, no contextRoot or an unresolvable path is logged and
            // skipped; the others are still deployed.
            if (bundle == null) {
                logger.error("The bundle " + contributorName + " of the WebApp at " + contextRoot + " was not found");
                continue;
            }
            String path = resolvePath(bundle, element.getAttribute(ATTRIBUTE_PATH));
            if (contextRoot == null || path == null) {
                logger.error("The WebApp of bundle " + contributorName + " has no " + ATTRIBUTE_CONTEXT_ROOT
                        + " or its " + ATTRIBUTE_PATH + " is not in the bundle");
                continue;
            }
            List<WebAppContributionConfig> contributors = new ArrayList<WebAppContributionConfig>();
            for (IConfigurationElement child : element.getChildren()) {
                int type;
                if (ELEMENT_CONTRIBUTOR.equals(child.getName())) {
                    type = WebAppContributionConfig.TYPE_WEBAPP_CONTRIBUTOR;
                } else if (ELEMENT_JAR.equals(child.getName())) {
                    type = WebAppContributionConfig.TYPE_JAR;
                } else {
                    // Unknown child elements are ignored.
                    continue;
                }
                String contributionPath = resolvePath(bundle, child.getAttribute(ATTRIBUTE_PATH));
                if (contributionPath == null) {
                    logger.error("The " + child.getName() + " " + child.getAttribute(ATTRIBUTE_PATH)
                            + " of the WebApp at " + contextRoot + " is not in bundle " + contributorName);
                    // A bad contribution is dropped, but its web app is kept.
                    continue;
                }
                contributors.add(new WebAppContributionConfig(type, contributionPath));
            }
            result.add(new WebAppContextConfig(contextRoot, path, bundle.getBundleId(), contributors));
        }
        return result;
    }

    private Bundle findBundle(String symbolicName) {
        // Any version of the bundle is accepted; the first one that is not uninstalled is used.
        Bundle[] bundles = packageAdmin.getBundles(symbolicName, null);
        if (bundles != null) {
            for (Bundle bundle : bundles) {
                if (bundle.getState() != Bundle.UNINSTALLED) {
                    return bundle;
                }
            }
        }
        return null;
    }

    /**
     * @return the file system path of a path in a bundle, or its URL if the bundle is not
     * a folder, or null if the bundle has no such entry
     */
    private static String resolvePath(Bundle bundle, String path) {
        if (path == null) {
            return null;
        }
        // The bundle's file when the framework gives one: a folder, a jar, or null.
        File root = bundle.adapt(File.class);
        if (root != null && root.isDirectory()) {
            File file = new File(root, path);
            // In a folder the result is an absolute file path, or null when the file is absent.
            return file.exists() ? file.getAbsolutePath() : null;
        }
        URL url = bundle.getEntry(path);
        if (url == null) {
            return null;
        }
        // In a jar the result is a jar URL such as jar:file:/x.jar!/webapp. A leading slash is
        // dropped so the entry name matches.
        if (root != null && root.isFile()) {
            return "jar:" + root.toURI() + "!/" + (path.startsWith("/") ? path.substring(1) : path); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        }
        // Otherwise the bundle's own entry URL is used.
        return url.toExternalForm();
    }
}
