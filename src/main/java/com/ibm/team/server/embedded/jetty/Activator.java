/*
 * Runs an embedded Jetty server inside an OSGi bundle. start builds a default user realm, copies
 * the SSL keystore into the bundle data area, starts application server services contributed by
 * extensions, sets up an HTTP and an HTTPS connector and starts the server. Web applications
 * arrive through the RegistryTracker listener callbacks contextAdded and contextRemoved, which add
 * or remove a WebAppContext handler and record it in contextMap by context root. UserRealm and
 * IJNDIService services are followed by OSGi service trackers. A realm change is applied to the
 * server, to every recorded context and, when a JNDI service is present, to the
 * java:comp/env/UserRealm name. Ports and the header buffer size come from system properties, with
 * numeric defaults.
 */
package com.ibm.team.server.embedded.jetty;

import com.ibm.team.repository.jndi.IJNDIService;
import com.ibm.team.server.embedded.common.BundleWebAppClassLoader;
import com.ibm.team.server.embedded.common.RegistryTracker;
import com.ibm.team.server.embedded.common.WebAppContextConfig;
import com.ibm.team.server.embedded.common.WebAppContributionConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.naming.Context;
import javax.naming.NamingException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;
import org.mortbay.jetty.Connector;
import org.mortbay.jetty.Handler;
import org.mortbay.jetty.Server;
import org.mortbay.jetty.SessionManager;
import org.mortbay.jetty.bio.SocketConnector;
import org.mortbay.jetty.security.HashUserRealm;
import org.mortbay.jetty.security.SslSocketConnector;
import org.mortbay.jetty.security.UserRealm;
import org.mortbay.jetty.servlet.SessionHandler;
import org.mortbay.jetty.webapp.WebAppClassLoader;
import org.mortbay.jetty.webapp.WebAppContext;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.packageadmin.PackageAdmin;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

/**
 * Activator for the top level Jetty Bundle
 */
public class Activator implements BundleActivator, RegistryTracker.Listener, ServiceTrackerCustomizer {
	
	/**
	 * Status of each extension-contributed application server service; stop calls stop only on
	 * entries marked STARTED.
	 */
	enum ServerServiceStatus {STOPPED, STARTED};

    /**
     * Declared before the static fields computed below, since static initializers run in textual
     * order and those getters log on bad input, which would fail against a null logger.
     */
    private static Log logger = LogFactory.getLog(Activator.class);

    /**
     * Computed once at class initialization from the java.vendor property; selects the SSL
     * algorithm settings in start.
     */
    private static final boolean usingIbmVm = isUsingIbmVm();

    private static final String PORT_HTTP_DEFAULT = "9080"; //$NON-NLS-1$
    private static final String PORT_HTTPS_DEFAULT = "9443"; //$NON-NLS-1$
    private static final String HEADER_BUFFER_SIZE_DEFAULT = "8192"; //$NON-NLS-1$
    
    private static final String PORT_HTTP_PROPERTY = "jetty.http.port";  //$NON-NLS-1$
    private static final String PORT_HTTPS_PROPERTY = "jetty.https.port";  //$NON-NLS-1$
    private static final String PROXY_PORT_HTTPS_PROPERTY = "proxy.https.port";  //$NON-NLS-1$
    private static final String HEADER_BUFFER_SIZE_PROPERTY = "jetty.header.buffer.size";  //$NON-NLS-1$
    
    /**
     * Read once at class load, so changing jetty.http.port later does not affect the connector; an
     * unparsable value such as "80x" falls back to 9080.
     */
    private static final int PORT_HTTP = getHttpPort();
    private static final int PORT_HTTPS = getHttpsPort();
    /**
     * Header buffer size for both connectors; jetty.header.buffer.size=16384 gives 16384, and an
     * unset property gives 8192.
     */
    private static final int HEADER_BUFFER_SIZE = getHeaderBufferSize();

    private static final String IBM_TEAM_SERVICES_EMDEDDED_WEB_CONTAINER = "IBM Team Services Emdedded WebContainer";
    private static final String UNBINDING_REALM_FROM_JAVA_COMP_ENV_USER_REALM = "unbinding realm from java:comp/env/UserRealm";
    private static final String UNBINDING_OLD_REALM_FROM_JAVA_COMP_ENV_USER_REALM = "unbinding old realm from java:comp/env/UserRealm";
    private static final String IBM = "IBM"; //$NON-NLS-1$
    private static final String JAVA_VENDOR = "java.vendor"; //$NON-NLS-1$
    private static final String JAVA_COMP_ENV_USER_REALM = "java:comp/env/UserRealm"; //$NON-NLS-1$
    private static final String BINDING_REALM_TO_JAVA_COMP_ENV_USER_REALM = "binding realm to java:comp/env/UserRealm"; //$NON-NLS-1$
    private static final String JNDI_SERVICE_ADDED = "jndiService added"; //$NON-NLS-1$
    private static final String SERVER_STARTED = "Server started"; //$NON-NLS-1$
    private static final String SERVER_STARTING = "Server starting"; //$NON-NLS-1$
    private static final String SSL = "SSL_TLS"; //$NON-NLS-1$
    private static final String IBM_X509 = "IbmX509"; //$NON-NLS-1$
    private static final String IBM_TEAM_SSL_KEYSTORE = "/ibm-team-ssl.keystore"; //$NON-NLS-1$
    private static final String TEMP = "/temp"; //$NON-NLS-1$
    private static final String IBM_TEAM = "ibm-team"; //$NON-NLS-1$
    private static final String USERID_ADMIN = "ADMIN"; //$NON-NLS-1$
    private static final String PASSWORD_ADMIN = "ADMIN"; //$NON-NLS-1$
    private static final String USERID_GUEST = "GUEST"; //$NON-NLS-1$
    private static final String PASSWORD_GUEST = "GUEST"; //$NON-NLS-1$
    private static final String WEBDEFAULT_XML= "webdefault.xml";
    private static final String JSP_WEBDEFAULT_XML = "jspwebdefault.xml";
    private static final String ADMINS_ROLE_NAME = "JazzAdmins"; //$NON-NLS-1$

    private Server server = null;
    private ServiceTracker packageAdminTracker = null;
    private ServiceTracker registryTracker = null;
    private RegistryTracker rt = null;
    private BundleContext context = null;
    private File tempDir = null;

    /**
     * Defaults descriptor chosen in start according to JSP availability, then passed to every web
     * app context in contextAdded.
     */
    private URL webxmlURL = null;
    /**
     * Maps a context root to the EmbeddedWebAppContext added for it; contextRemoved looks contexts
     * up here, and realmAdded updates every value.
     */
    private Map contextMap = null;
    
    /**
     * Built lazily by getApplicationServerServices and null until start reaches that call.
     */
    private Map<IApplicationServerService, ServerServiceStatus> additionalAppServerSvcs = null;


    private ServiceTracker jndiServiceTracker = null;
    /**
     * Set while an IJNDIService is tracked and cleared on removal; realm changes touch JNDI only
     * when it is non-null.
     */
    private IJNDIService jndiService = null;
    private ServiceTracker realmServiceTracker = null;

    /**
     * Trackers are opened before server is assigned, which is why the JNDI branch of addingService
     * checks for a null server; rt.start is called only once server exists, because contextAdded
     * uses it.
     */
    public void start(BundleContext context) throws Exception {
        this.context = context;
        contextMap = new HashMap();

        // Determine if the JSP plugin is active, use appropriate defaults
        try {
            // Loading the Jasper servlet class through this bundle is the JSP test: success picks
            // jspwebdefault.xml, and any exception picks webdefault.xml.
            context.getBundle().loadClass("org.apache.jasper.servlet.JspServlet");
            logger.info("JSP Support is available");
            webxmlURL = context.getBundle().getEntry(JSP_WEBDEFAULT_XML);
        } catch (Exception e) {
            logger.info("JSP Support is not available");
            webxmlURL = context.getBundle().getEntry(WEBDEFAULT_XML);
        }
        
        // Raise the maximum accepted form content size
        System.setProperty("org.mortbay.jetty.Request.maxFormContentSize", "5000000");

        // The registry tracker reports web app contexts to this class through contextAdded and
        // contextRemoved; it is also the customizer for the PackageAdmin and extension registry
        // trackers below.
        rt = new RegistryTracker(context);
        rt.addListener(this);

        packageAdminTracker = new ServiceTracker(context, PackageAdmin.class.getName(), rt);
        packageAdminTracker.open();
        registryTracker = new ServiceTracker(context, IExtensionRegistry.class.getName(), rt);
        registryTracker.open();

        // Default realm, registered with the server once it is created: two users, with only the
        // admin user added to the ADMINS_ROLE_NAME role.
        HashUserRealm userRealm = new HashUserRealm(IBM_TEAM_SERVICES_EMDEDDED_WEB_CONTAINER);
        userRealm.put(USERID_ADMIN, PASSWORD_ADMIN);
        userRealm.put(USERID_GUEST, PASSWORD_GUEST);
        userRealm.addUserToRole(USERID_ADMIN, ADMINS_ROLE_NAME);

        // This class is the customizer for both trackers, so addingService and removedService
        // receive the JNDI and realm services; open delivers services that are already registered
        // right away.
        jndiServiceTracker = new ServiceTracker(context, IJNDIService.class.getName(), this);
        jndiServiceTracker.open();
        realmServiceTracker = new ServiceTracker(context, UserRealm.class.getName(), this);
        realmServiceTracker.open();
        
        try {
            // create a temp directory
            tempDir = context.getDataFile(TEMP);
            // contextAdded creates per-context temporary directories under this one.
            if (!tempDir.exists()) {
                tempDir.mkdirs();
            }

            // Must copy the keystore to a location in the data directory
            File keystoreFile = context.getDataFile(IBM_TEAM_SSL_KEYSTORE);
            // An existing copy in the data area is kept, so the bundle entry is copied only when
            // the file is absent; setKeystore below takes a file path.
            if (!keystoreFile.exists()) {
                copyFile(keystoreFile, context.getBundle().getEntry(IBM_TEAM_SSL_KEYSTORE));
            }

            org.mortbay.log.Log.setLog(new FilteringJettyLogger()); // uses our Log wrapper that removes undesired logs

            server = new Server();
            server.addUserRealm(userRealm);
            
            // One context wrapping the server is shared by all the services started below.
            IApplicationServerService.IServerContext serviceStartContext = new ServerContext(server);

            // Start additional Application Server Services
            for (Map.Entry<IApplicationServerService, ServerServiceStatus> entry : getApplicationServerServices().entrySet())	{
                IApplicationServerService appService = entry.getKey();
            	try	{
            		appService.start(serviceStartContext);
            		// Marking STARTED only after a successful start lets stop skip services that
            		// never started.
            		entry.setValue(ServerServiceStatus.STARTED);
            	} catch (Exception ex)	{
            		logger.error("Could not start app server service: "+appService.getClass().getName(), ex);
            		// Rethrowing ends the loop, so the remaining services, the connectors and the
            		// server are not started; the outer catch prints the error and start returns
            		// normally.
            		throw ex;
            	}
            }
            
            SocketConnector connector = new SocketConnector();
            connector.setPort(PORT_HTTP);
            // Requests that need a confidential connection are sent to getSecurePort, which
            // prefers proxy.https.port over the HTTPS connector port.
            connector.setConfidentialPort(getSecurePort()); 
            // Idle timeout in milliseconds, that is 60 seconds, the same for both connectors.
            connector.setMaxIdleTime(60000);
            connector.setHeaderBufferSize(HEADER_BUFFER_SIZE); 

            SslSocketConnector sslConnector = new SslSocketConnector();
            sslConnector.setPort(PORT_HTTPS); 
            sslConnector.setKeyPassword(IBM_TEAM);
            sslConnector.setPassword(IBM_TEAM);
            sslConnector.setConfidentialPort(getSecurePort());
            sslConnector.setIntegralPort(getSecurePort());

            sslConnector.setKeystore(keystoreFile.getAbsolutePath());
            sslConnector.setMaxIdleTime(60000);
            sslConnector.setHeaderBufferSize(HEADER_BUFFER_SIZE); 

            // When the vendor matched, the key and trust managers use IBM_X509 and the protocol is
            // SSL_TLS; other VMs keep Jetty's defaults.
            if (usingIbmVm) {
                sslConnector.setSslKeyManagerFactoryAlgorithm(IBM_X509);
                sslConnector.setSslTrustManagerFactoryAlgorithm(IBM_X509);
                sslConnector.setProtocol(SSL);
            }

            server.setConnectors(new Connector[] { connector, sslConnector });
            
            // Started after server is assigned and its connectors are set, because contextAdded
            // calls server.getHandlers and server.addHandler.
            rt.start();
            logger.info(SERVER_STARTING);
            server.start();
            logger.info(SERVER_STARTED);
        } catch (Throwable e) {
            e.printStackTrace();
        }

    }
    
    /**
     * Reads the appServerService elements of this bundle's extension point once and caches the
     * result. Each created object that implements IApplicationServerService is entered as STOPPED;
     * objects of other types are dropped, and creation failures are logged and skipped. Because
     * the map is a HashMap, services start in no defined order.
     */
    private Map<IApplicationServerService, ServerServiceStatus>  getApplicationServerServices() {

		if (additionalAppServerSvcs == null) {
			additionalAppServerSvcs = new HashMap<IApplicationServerService, ServerServiceStatus>();
			
			IConfigurationElement[] configElements = Platform.getExtensionRegistry()
					.getConfigurationElementsFor("com.ibm.team.server.embedded.jetty", "appServerService");
			
			
			for (IConfigurationElement element : configElements) {
				try {
					Object obj = element.createExecutableExtension("class");
					if (obj instanceof IApplicationServerService) {

						additionalAppServerSvcs.put((IApplicationServerService)obj, ServerServiceStatus.STOPPED);

					}
				} catch (CoreException e) {
					logger.error("Could not create application server service: "+ element.getAttribute("class"), e);
				}
			}

		}

		return additionalAppServerSvcs;
	}

    /**
     * Closes all four trackers first, so no realm, JNDI or registry callbacks arrive during
     * shutdown. It then stops only the services marked STARTED, logging each failure and
     * continuing with the rest.
     */
    public void stop(BundleContext context) throws Exception {
        packageAdminTracker.close();
        registryTracker.close();

        jndiServiceTracker.close();
        realmServiceTracker.close();
        
        IApplicationServerService.IServerContext serverContext = new ServerContext(server);

        // Stop any additional Application Server Services
        for (Map.Entry<IApplicationServerService, ServerServiceStatus> entry : additionalAppServerSvcs.entrySet()) {
        	
        	if (entry.getValue() == ServerServiceStatus.STARTED) {
        	
	        	IApplicationServerService svc = (IApplicationServerService)entry.getKey(); 
	        	
	        	try	{
	        		svc.stop(serverContext);
	        	} catch (Exception ex)	{
	        		logger.error("Error stopping application server service: "+ svc.getName(), ex);
	        	}
        	}
        }
        
        // Must stop the server last
          server.stop();
    }

    /**
     * Returning the service object makes the tracker keep it. A UserRealm goes through realmAdded,
     * and a new JNDI service gets the server's first realm bound to java:comp/env/UserRealm if the
     * server already exists.
     */
    public Object addingService(ServiceReference reference) {
    	 Object service = context.getService(reference);
         if (service instanceof UserRealm) {
             realmAdded((UserRealm) service);
         }
         if (service instanceof IJNDIService) {
             jndiService = (IJNDIService) service;
             
             logger.debug(JNDI_SERVICE_ADDED);
             try {
                 Context initialContext = jndiService.getInitialContext();
                 // Null while the tracker is being opened in start, because server is assigned
                 // later.
                 if (server != null) {
                     UserRealm[] realms =server.getUserRealms();
                     if (realms != null) {
                         // bind first realm
                         logger.debug(BINDING_REALM_TO_JAVA_COMP_ENV_USER_REALM);
                         initialContext.bind(JAVA_COMP_ENV_USER_REALM, realms[0]);
                     }
                 }
             } catch (NamingException e) {
                 logger.error(e);
             }

         }
         return service;
    }

    public void modifiedService(ServiceReference reference, Object service) {
    }

    /**
     * Clearing jndiService makes later realmAdded and realmRemoved calls skip JNDI.
     */
    public void removedService(ServiceReference reference, Object service) {
        if (service instanceof UserRealm) {
            realmRemoved(((UserRealm) service).getName());
        }
        if (service instanceof IJNDIService) {
            jndiService = null;
        }
    }

    /**
     * Copies the stream in 4096-byte chunks until read returns -1. An IOException is printed and
     * not rethrown, and both streams are closed in finally, with close errors ignored.
     */
    private void copyFile(File output, URL input) {
        FileOutputStream fos = null;
        InputStream is = null;

        try {
            fos = new FileOutputStream (output);
            is = input.openStream();
            byte[] buffer = new byte[4096];
            int len = 0;

            while ((len = is.read(buffer, 0, buffer.length)) != -1) {
                fos.write(buffer, 0, len);
            }

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {}
            }

            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {}
            }
        }

    }


    /**
     * True when the java.vendor system property contains the IBM constant at any position.
     */
    private static boolean isUsingIbmVm() {
        if (System.getProperty(JAVA_VENDOR).indexOf(IBM) >= 0) {
            return true;

        }
        return false;
    }
    
    public static int getHttpPort(){
        String port = System.getProperty(PORT_HTTP_PROPERTY, PORT_HTTP_DEFAULT);
        try {
        	return Integer.parseInt(port);
        } catch (NumberFormatException e) {
        	logger.info("Invalid port format: " + port + ". Using default of "+ PORT_HTTP_DEFAULT);
        	return Integer.parseInt(PORT_HTTP_DEFAULT);
        }
    }
    
	/**
	 * With proxy.https.port unset and jetty.https.port=8443, the default string is "8443" and 8443
	 * is returned. With proxy.https.port=443 it returns 443, and with proxy.https.port=abc it logs
	 * and returns 9443. Unlike the static ports, this reads the properties on every call.
	 */
	public int getSecurePort() {
		String port = System.getProperty(PROXY_PORT_HTTPS_PROPERTY, Integer.toString(getHttpsPort()));
		try {
			return Integer.parseInt(port);
		} catch (NumberFormatException e) {
			logger.info("Invalid port format: " + port + ". Using default of " + PORT_HTTPS_DEFAULT);
			return Integer.parseInt(PORT_HTTPS_DEFAULT);
		}
	}
    
    public static int getHttpsPort(){
        String port = System.getProperty(PORT_HTTPS_PROPERTY, PORT_HTTPS_DEFAULT);
        try {
        	return Integer.parseInt(port);
        } catch (NumberFormatException e) {
        	logger.info("Invalid port format: " + port + ". Using default of "+ PORT_HTTPS_DEFAULT);
        	return Integer.parseInt(PORT_HTTPS_DEFAULT);
        }
    }
    
    public static int getHeaderBufferSize(){
        String headerBufferSize = System.getProperty(HEADER_BUFFER_SIZE_PROPERTY, HEADER_BUFFER_SIZE_DEFAULT);
        try {
        	return Integer.parseInt(headerBufferSize);
        } catch (NumberFormatException e) {
        	logger.info("Invalid header buffer size format: " + headerBufferSize + ". Using default of "+ HEADER_BUFFER_SIZE_DEFAULT);
        	return Integer.parseInt(HEADER_BUFFER_SIZE_DEFAULT);
        }
    }

    /**
     * Looks up the customSessionManager elements of this bundle's extension point that carry the
     * given extension id. Zero matches, more than one match or a failed creation throws a
     * RuntimeException, so exactly one element must carry the id.
     */
    private ISessionManagerExtension findSessionManagerExtension(String id) {
        IExtensionRegistry extensionRegistry = Platform.getExtensionRegistry();
        IConfigurationElement[] configurationElements = extensionRegistry.getConfigurationElementsFor(
                "com.ibm.team.server.embedded.jetty",
                "customSessionManager",
                id);

        if (configurationElements == null || configurationElements.length == 0) {
            throw new RuntimeException(String.format("The session manager with ID \"%s\" cannot be found", id));
        }

        if (configurationElements.length > 1) {
            throw new RuntimeException(String.format("More than one session manager with ID \"%s\" was found", id));
        }

        try {
            ISessionManagerExtension extension = (ISessionManagerExtension)configurationElements[0].createExecutableExtension("class");
            return extension;
        } catch (CoreException e) {
            throw new RuntimeException(String.format("The session manager with ID \"%s\" failed to be created", id), e);
        }
    }

    /**
     * Same lookup and exactly-one rule as findSessionManagerExtension, applied to servletHandler
     * elements.
     */
    private IServletHandlerExtension findServletHandlerExtension(String id) {
        IExtensionRegistry extensionRegistry = Platform.getExtensionRegistry();
        IConfigurationElement[] configurationElements = extensionRegistry.getConfigurationElementsFor(
                "com.ibm.team.server.embedded.jetty",
                "servletHandler",
                id);

        if (configurationElements == null || configurationElements.length == 0) {
            throw new RuntimeException(String.format("The servlet handler with ID \"%s\" cannot be found", id));
        }

        if (configurationElements.length > 1) {
            throw new RuntimeException(String.format("More than one servlet handler with ID \"%s\" was found", id));
        }

        try {
            IServletHandlerExtension extension = (IServletHandlerExtension)configurationElements[0].createExecutableExtension("class");
            return extension;
        } catch (CoreException e) {
            throw new RuntimeException(String.format("The servlet handler with ID \"%s\" failed to be created", id), e);
        }
    }

    public void contextAdded(WebAppContextConfig webAppContextConfig) {

        String contextRoot = webAppContextConfig.getContextRoot();

        // If a WebAppContext handler already serves this root, the new web app is logged and
        // dropped, so the first registration for a root wins.
        Handler[] handlers = server.getHandlers();
        if (handlers != null) {
            for (Handler handler : handlers) {
                if (handler instanceof WebAppContext) {
                    WebAppContext webAppContext = (WebAppContext)handler;
                    if (webAppContext.getContextPath().equals(contextRoot)) {
                        logger.error("A WebApp has already been registered with a context root of [" + contextRoot + "]");
                        logger.error("The WebApp provided by bundle [" + context.getBundle(webAppContextConfig.getWebAppBundleId()).getSymbolicName() + "] was not registered");
                        return;
                    }
                }
            }
        }

        String path = webAppContextConfig.getPath();
        if (logger.isInfoEnabled()) {
            logger.info("Adding WebApp for contextRoot = " + contextRoot
                    + " path = " + path);
        }

        EmbeddedWebAppContext ctx = new EmbeddedWebAppContext(path, contextRoot, context);

        // Optional custom session manager, selected by extension ID through a system property
        String sessionManagerId = System.getProperty("com.ibm.team.server.embedded.jetty.sessionManager");
        if (sessionManagerId != null) {
            // A RuntimeException from the lookup propagates out of contextAdded before the handler
            // is added, so the web app is not registered.
            ISessionManagerExtension sessionManagerExtension = findSessionManagerExtension(sessionManagerId);
            SessionManager sessionManager = sessionManagerExtension.createSessionManager();
            SessionHandler sessionHandler = new SessionHandler(sessionManager);
            ctx.setSessionHandler(sessionHandler);
        }

        // Optional custom servlet handler, selected by extension ID through a system property
        String servletHandlerId = System.getProperty("com.ibm.team.server.embedded.jetty.servletHandler");
        if (servletHandlerId != null) {
            IServletHandlerExtension servletHandlerExtension = findServletHandlerExtension(servletHandlerId);
            ctx.setServletHandler(servletHandlerExtension.createServletHandler());
        }

        ctx.setDefaultsDescriptor(webxmlURL.toString());
        // Slashes become underscores, so context root "/jazz" uses the directory "_jazz" under
        // tempDir; mkdir creates only this last level and relies on tempDir, made in start.
        File tempDirPath = new File(tempDir, contextRoot.replace('/', '_'));
        if (!tempDirPath.exists()) {
            tempDirPath.mkdir();
        }
        ctx.setTempDirectory(tempDirPath);

        List jarUrlList = new ArrayList();
        // collect webapp contributors and jar files
        Iterator itr = webAppContextConfig.getContributorIterator();
        while (itr.hasNext()) {
            WebAppContributionConfig config = (WebAppContributionConfig) itr.next();
                // Type 1 adds a web app contributor to the context and type 2 a jar URL for the
                // class loader; other types are ignored.
                switch (config.getType()) {
                case 1: // webapp contributor
                    logger.info("Adding WebApp Contributor ["
                                + config.getContributionPath() + "]");
                    ctx.addContributor(config);
                    break;
                case 2: // jar contributor
                    File f = new File(config.getContributionPath());
                    if (f.exists()) {  // only adding a jar if it exists
                        logger.info("Adding tld jar : "
                                + config.getContributionPath());
                        try {
                            jarUrlList.add(f.toURL());
                        } catch (MalformedURLException e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                }
        }
        URL jarURLs[] = new URL[jarUrlList.size()];
        jarURLs = (URL[]) jarUrlList.toArray(jarURLs);
        Bundle webAppContextBundle = context.getBundle(webAppContextConfig.getWebAppBundleId());
        // The class loader is given this bundle, the web app's own bundle and the collected jar
        // URLs; the Jetty WebAppClassLoader below is layered on top of it.
        ClassLoader cl = new BundleWebAppClassLoader(context.getBundle(), webAppContextBundle, jarURLs);

        try {
            WebAppClassLoader webAppClassLoader = new WebAppClassLoader(cl, ctx);
            ctx.setClassLoader(webAppClassLoader);
            // The context is recorded before it is added to the server; if constructing the
            // WebAppClassLoader throws an IOException, neither step happens.
            contextMap.put(contextRoot, ctx);
            server.addHandler(ctx);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void contextRemoved(WebAppContextConfig webAppContextConfig) {
        if (logger.isInfoEnabled()) {
            logger.info("Removing  WebApp for contextRoot = " + webAppContextConfig.getContextRoot()
                + " path = " + webAppContextConfig.getPath());
        }
        // Removes by context root, the same key used in contextAdded.
        EmbeddedWebAppContext ctx = (EmbeddedWebAppContext) contextMap.remove(webAppContextConfig.getContextRoot());
        server.removeHandler(ctx);
    }

    /**
     * Replaces any server realm with the same name, then gives the realm to every recorded
     * context, so all web apps use the most recently added realm whatever its name.
     */
    public void realmAdded(UserRealm realm) {
        // get the name and register it with the Jetty Server
        logger.debug("realmAdded [" + realm.getName() + "] ["+ realm.getClass().getName() + "]");

        if (findRealm(server, realm.getName()) != null) {
            // realm is already in the server, so remove it first
            logger.debug("removing old realm from server first ["+ realm.getName()
                    + "]");
            server.removeUserRealm(realm);

        }
        server.addUserRealm(realm);
        // add it to all the contexts
        Iterator itr = contextMap.values().iterator();
        while (itr.hasNext()) {
            EmbeddedWebAppContext ctx = (EmbeddedWebAppContext) itr.next();
            ctx.getSecurityHandler().setUserRealm(realm);
        }

        if (jndiService!= null) {
            try {
                Context initialContext = jndiService.getInitialContext();
                try {
                    // A successful lookup means the name is bound and must be unbound first, since
                    // JNDI bind fails on an existing name; a NamingException from lookup means
                    // nothing is bound.
                    initialContext.lookup(JAVA_COMP_ENV_USER_REALM);
                    // realm is already in JNDI context, so unbind it first
                    logger.debug(UNBINDING_OLD_REALM_FROM_JAVA_COMP_ENV_USER_REALM);
                    initialContext.unbind(JAVA_COMP_ENV_USER_REALM);

                } catch (NamingException e) {
                    // do nothing .. we dont have to unbind
                }
                logger.debug(BINDING_REALM_TO_JAVA_COMP_ENV_USER_REALM);
                initialContext.bind(JAVA_COMP_ENV_USER_REALM, realm);

            } catch (NamingException e) {
                logger.error(e);
            }

        }

    }

    /**
     * Acts only when the server holds a realm of that name. java:comp/env/UserRealm is then
     * unbound whichever realm it holds, and recorded contexts keep the realm already set on them.
     */
    public void realmRemoved(String realmName) {
        // find the realm and unregister it from the Jetty Server
        logger.debug("realmRemoved [" + realmName + "]");
        UserRealm userRealm = null;
        if ((userRealm = findRealm(server, realmName)) != null) {
            logger.debug("removing [" + realmName + "] from server");
            server.removeUserRealm(userRealm);
            if (jndiService!= null) {
                try {
                    Context initialContext = jndiService.getInitialContext();
                    logger.debug(UNBINDING_REALM_FROM_JAVA_COMP_ENV_USER_REALM);
                    initialContext.unbind(JAVA_COMP_ENV_USER_REALM);
                } catch (NamingException e) {
                    logger.error(e);
                }
            }
        }
    }

    /**
     * Returns the first server realm whose name equals name, or null when none matches.
     */
    private static UserRealm findRealm(Server server, String name) {
        UserRealm userRealm = null;
        for (UserRealm realm : server.getUserRealms()) {
            if (realm.getName().equals(name)) {
                userRealm = realm;
                break;
            }
        }
        return userRealm;
    }
    
    /**
     * Hands the Server to application server services; start and stop each create one over the
     * same server field.
     */
    class ServerContext implements IApplicationServerService.IServerContext {
    	
    	private final Server server;
    	public ServerContext(Server server) {
    		this.server = server;
    	}

		public Server getServer() {
			return server;
		}

    }
}
