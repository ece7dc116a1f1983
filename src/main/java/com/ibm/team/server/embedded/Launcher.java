package com.ibm.team.server.embedded;

import java.io.File;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.jar.Manifest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.ContributorFactorySimple;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IContributor;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.RegistryFactory;
import org.eclipse.core.runtime.spi.IRegistryProvider;
import org.eclipse.core.runtime.spi.RegistryStrategy;
import org.eclipse.emf.ecore.impl.EPackageRegistryImpl;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.Constants;
import org.osgi.framework.FrameworkEvent;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;

/**
 * Starts the team server: boots the Equinox framework, with every class coming from the
 * application class path, installs the project's own classes (the folder or jar this class
 * comes from, with its META-INF/MANIFEST.MF) as a bundle, fills the extension registry from
 * its plugin.xml, registers the registry as the IExtensionRegistry service and as the
 * registry of Platform.getExtensionRegistry(), then starts the bundle, whose activator
 * starts Jetty.
 * <p>
 * System properties: <code>teamserver.data.dir</code> (the server's data directory, default
 * <code>data</code> under the working directory; the OSGi storage, so the bundle data files,
 * is its folder <code>osgi</code>), <code>jetty.http.port</code> (9080),
 * <code>jetty.https.port</code> (9443) and <code>teamserver.stopWithParent</code> (false).
 * The activator reads the ports when its class is first loaded, so in one JVM only the
 * ports of the first start count.
 */
public class Launcher {

    public static final String DATA_DIR_PROPERTY = "teamserver.data.dir"; //$NON-NLS-1$
    public static final String HTTP_PORT_PROPERTY = "jetty.http.port"; //$NON-NLS-1$
    public static final String HTTPS_PORT_PROPERTY = "jetty.https.port"; //$NON-NLS-1$
    /** If true, {@link #main(String[])} stops the server when the process that started it ends. */
    public static final String STOP_WITH_PARENT_PROPERTY = "teamserver.stopWithParent"; //$NON-NLS-1$

    private static final String EMF_REGISTRY_PROPERTY = "org.eclipse.emf.ecore.EPackage.Registry.INSTANCE"; //$NON-NLS-1$
    private static final String DATA_DIR_DEFAULT = "data"; //$NON-NLS-1$
    private static final String OSGI_STORAGE = "osgi"; //$NON-NLS-1$
    private static final String PLUGIN_XML = "plugin.xml"; //$NON-NLS-1$
    private static final String REFERENCE = "reference:"; //$NON-NLS-1$
    /**
     * Milliseconds to wait for the framework to stop.
     */
    private static final long STOP_TIMEOUT = 60000;

    private static Log logger = LogFactory.getLog(Launcher.class);

    /** Key to the registries the launcher creates. */
    private static final Object masterToken = new Object();

    /** The registry that Platform.getExtensionRegistry() returns. */
    private static volatile IExtensionRegistry currentRegistry = null;
    /**
     * Changed only in synchronized methods. The provider can be installed once per JVM.
     */
    private static boolean registryProviderSet = false;

    /**
     * Not null exactly while a server started by start() runs; registry is set and cleared
     * together with it.
     */
    private static Framework framework = null;
    private static IExtensionRegistry registry = null;

    public static void main(String[] args) throws Exception {
        // If the start fails, main ends with the exception before any hook is added.
        final Framework started = start();
        // The hook may run after the parent watcher has already stopped the server; stop() then
        // does nothing because framework is null.
        Runtime.getRuntime().addShutdownHook(new Thread("Team server shutdown") { //$NON-NLS-1$
            public void run() {
                try {
                    Launcher.stop();
                } catch (Exception e) {
                    logger.error("Could not stop the server", e);
                }
            }
        });
        if (Boolean.getBoolean(STOP_WITH_PARENT_PROPERTY)) {
            // e.g. when started by mvn exec:exec, which leaves its child running when it is killed
            ProcessHandle.current().parent().ifPresent(parent -> parent.onExit().thenRun(() -> {
                try {
                    Launcher.stop();
                } catch (Exception e) {
                    logger.error("Could not stop the server", e);
                }
            }));
        }
        // Blocks main until the framework stops, by either hook or otherwise; 0 waits without
        // limit.
        started.waitForStop(0);
    }

    /**
     * Starts the server on the given ports with the given data directory: sets the system
     * properties, then {@link #start()}.
     */
    public static synchronized Framework start(int httpPort, int httpsPort, File dataDir) throws Exception {
        // These replace any values given on the command line and stay set after the server stops.
        System.setProperty(HTTP_PORT_PROPERTY, Integer.toString(httpPort));
        System.setProperty(HTTPS_PORT_PROPERTY, Integer.toString(httpsPort));
        System.setProperty(DATA_DIR_PROPERTY, dataDir.getAbsolutePath());
        return start();
    }

    /**
     * Starts the server as the system properties say.
     *
     * @return the running framework
     * @throws IllegalStateException if the server is running
     */
    public static synchronized Framework start() throws Exception {
        if (framework != null) {
            throw new IllegalStateException("The server is running"); //$NON-NLS-1$
        }
        // One global EMF package registry: by default EMF keeps one per context class loader, and
        // the web app's loader, which serves requests, does not lead to the model packages.
        System.setProperty(EMF_REGISTRY_PROPERTY, EPackageRegistryImpl.class.getName());
        File dataDir = getDataDir();
        File root = getProjectRoot();

        Map<String, String> config = new HashMap<String, String>();
        // Bundles from an earlier run stay in this storage; installBundle updates them or removes
        // them.
        config.put(Constants.FRAMEWORK_STORAGE, new File(dataDir, OSGI_STORAGE).getAbsolutePath());
        // Bundles delegate to the application loader, and boot delegation of * sends every package
        // there first, so classes come from the class path.
        config.put(Constants.FRAMEWORK_BUNDLE_PARENT, Constants.FRAMEWORK_BUNDLE_PARENT_APP);
        // Equinox's own key for the same parent setting.
        config.put("osgi.parentClassloader", "app"); //$NON-NLS-1$ //$NON-NLS-2$
        config.put(Constants.FRAMEWORK_BOOTDELEGATION, "*"); //$NON-NLS-1$

        // The first FrameworkFactory found is used. If there is none, next() throws
        // NoSuchElementException.
        Iterator<FrameworkFactory> factories = ServiceLoader.load(FrameworkFactory.class, Launcher.class.getClassLoader()).iterator();
        Framework fw = factories.next().newFramework(config);
        // init() before start() gives a system bundle context for installing the bundle and
        // registering the registry before any bundle starts.
        fw.init();
        IExtensionRegistry reg = null;
        try {
            BundleContext systemContext = fw.getBundleContext();
            // A reference: location makes the framework use the folder or jar in place, without
            // copying it into the storage.
            Bundle bundle = installBundle(systemContext, REFERENCE + root.toURI());
            reg = createRegistry(bundle.getSymbolicName(), getEntry(root, PLUGIN_XML));
            setDefaultRegistry(reg);
            // Registered before the framework and bundle start, so trackers opened by the
            // activator find it at once.
            systemContext.registerService(IExtensionRegistry.class.getName(), reg, null);
            fw.start();
            // A transient start does not mark the bundle to start again when the storage is
            // reused.
            bundle.start(Bundle.START_TRANSIENT);
        } catch (Exception e) {
            // On failure the framework and registry are stopped and framework stays null, so start
            // can be tried again.
            fw.stop();
            fw.waitForStop(STOP_TIMEOUT);
            if (reg != null) {
                currentRegistry = null;
                reg.stop(masterToken);
            }
            throw e;
        }
        // The fields are set only after a full start.
        framework = fw;
        registry = reg;
        logger.info("Team server started, data directory " + dataDir); //$NON-NLS-1$
        return fw;
    }

    /**
     * Stops the server, if it runs: stops the framework, so the bundle's activator stops
     * Jetty, and waits until it stopped.
     */
    public static synchronized void stop() throws Exception {
        if (framework == null) {
            return;
        }
        try {
            framework.stop();
            FrameworkEvent event = framework.waitForStop(STOP_TIMEOUT);
            // A timeout is only logged. The registry is still stopped and the fields cleared, so a
            // new start is possible.
            if (event.getType() == FrameworkEvent.WAIT_TIMEDOUT) {
                logger.error("The framework did not stop in time"); //$NON-NLS-1$
            }
        } finally {
            framework = null;
            // Cleared before the stop, so Platform.getExtensionRegistry() does not return the
            // registry being stopped.
            currentRegistry = null;
            registry.stop(masterToken);
            registry = null;
        }
        logger.info("Team server stopped"); //$NON-NLS-1$
    }

    /**
     * Fills an extension registry from the project's plugin.xml, as {@link #start()} does but
     * without the OSGi framework, and makes Platform.getExtensionRegistry() return it: the start
     * of the admin command line.
     */
    public static synchronized IExtensionRegistry startRegistry() throws Exception {
        File root = getProjectRoot();
        Manifest manifest;
        try (InputStream in = getEntry(root, "META-INF/MANIFEST.MF").openStream()) { //$NON-NLS-1$
            manifest = new Manifest(in);
        }
        // The header may carry directives after a semicolon, such as name;singleton:=true. Only
        // the name is kept, and RegistryTracker matches it against bundle names. A manifest
        // without the header throws NullPointerException here.
        String name = manifest.getMainAttributes().getValue(Constants.BUNDLE_SYMBOLICNAME).split(";")[0].trim(); //$NON-NLS-1$
        IExtensionRegistry reg = createRegistry(name, getEntry(root, PLUGIN_XML));
        setDefaultRegistry(reg);
        return reg;
    }

    /**
     * Stops a registry of {@link #startRegistry()}.
     */
    public static synchronized void stopRegistry(IExtensionRegistry reg) {
        // The registry is unhooked only if it is the current one, so stopping an older registry
        // leaves the current one in place.
        if (currentRegistry == reg) {
            currentRegistry = null;
        }
        reg.stop(masterToken);
    }

    /**
     * @return whether the server runs
     */
    public static synchronized boolean isRunning() {
        return framework != null;
    }

    /**
     * @return the data directory, after setting its system property to its absolute path
     */
    private static File getDataDir() {
        // Made absolute and written back, so later readers of the property get the same folder
        // whatever the working directory.
        File dataDir = new File(System.getProperty(DATA_DIR_PROPERTY, DATA_DIR_DEFAULT)).getAbsoluteFile();
        System.setProperty(DATA_DIR_PROPERTY, dataDir.getPath());
        // Creates the folder and its parents if they are absent.
        dataDir.mkdirs();
        return dataDir;
    }

    /**
     * @return the folder (or jar) of the project's classes
     */
    private static File getProjectRoot() throws URISyntaxException {
        URL location = Launcher.class.getProtectionDomain().getCodeSource().getLocation();
        // Going through a URI decodes escapes such as %20 in the path.
        return new File(location.toURI());
    }

    /**
     * @return the URL of a file in the folder or jar
     */
    private static URL getEntry(File root, String name) throws MalformedURLException {
        // A folder when run from compiled classes, otherwise a jar whose entries are addressed as
        // jar:...!/name.
        if (root.isDirectory()) {
            return new File(root, name).toURI().toURL();
        }
        return new URL("jar:" + root.toURI() + "!/" + name); //$NON-NLS-1$ //$NON-NLS-2$
    }

    /**
     * Installs the bundle, or updates it if it is in the framework storage from an earlier
     * run, so its manifest is read again and its data files are kept. Bundles of other
     * locations (the project's classes elsewhere, in an earlier run) are uninstalled.
     */
    private static Bundle installBundle(BundleContext systemContext, String location) throws BundleException {
        for (Bundle installed : systemContext.getBundles()) {
            // The system bundle is never uninstalled. Every other location is, so only the current
            // bundle remains.
            if (installed.getBundleId() != Constants.SYSTEM_BUNDLE_ID && !installed.getLocation().equals(location)) {
                installed.uninstall();
            }
        }
        // Looks the bundle up by its location.
        Bundle bundle = systemContext.getBundle(location);
        if (bundle == null) {
            return systemContext.installBundle(location);
        }
        // update rereads the manifest from the location; the bundle id and its data area stay.
        bundle.update();
        return bundle;
    }

    /**
     * @return a new extension registry holding the contribution of the plugin.xml
     */
    private static IExtensionRegistry createRegistry(String contributorName, URL pluginXml) throws Exception {
        // A strategy with no storage folders, so nothing is cached; the registry is rebuilt from
        // plugin.xml each time. The token is needed to add contributions and to stop it.
        IExtensionRegistry reg = RegistryFactory.createRegistry(new RegistryStrategy(null, null), masterToken, null);
        IContributor contributor = ContributorFactorySimple.createContributor(contributorName);
        InputStream in = pluginXml.openStream();
        try {
            // Errors in the contribution are only logged, and the registry is still used.
            if (!reg.addContribution(in, contributor, false, pluginXml.toExternalForm(), null, masterToken)) {
                logger.error("Errors in " + pluginXml); //$NON-NLS-1$
            }
        } finally {
            in.close();
        }
        return reg;
    }

    /**
     * Makes Platform.getExtensionRegistry() return the registry. The default registry
     * provider can be set once in a JVM: it returns the registry of the running server.
     */
    private static void setDefaultRegistry(IExtensionRegistry reg) throws CoreException {
        // Set first, so the provider, installed once, always returns the latest registry.
        currentRegistry = reg;
        // setDefaultRegistryProvider throws CoreException once a provider is set, hence the flag.
        if (!registryProviderSet) {
            RegistryFactory.setDefaultRegistryProvider(new IRegistryProvider() {
                public IExtensionRegistry getRegistry() {
                    return currentRegistry;
                }
            });
            registryProviderSet = true;
        }
    }
}
