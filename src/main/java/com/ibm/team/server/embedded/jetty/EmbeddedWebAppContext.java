package com.ibm.team.server.embedded.jetty;

import com.ibm.team.server.embedded.common.WebAppContributionConfig;

import java.io.IOException;
import java.security.Principal;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.mortbay.jetty.HttpHeaders;
import org.mortbay.jetty.Request;
import org.mortbay.jetty.Response;
import org.mortbay.jetty.security.Authenticator;
import org.mortbay.jetty.security.BasicAuthenticator;
import org.mortbay.jetty.security.FormAuthenticator;
import org.mortbay.jetty.security.SecurityHandler;
import org.mortbay.jetty.security.UserRealm;
import org.mortbay.jetty.webapp.WebAppContext;
import org.mortbay.resource.Resource;
import org.mortbay.resource.ResourceCollection;
import org.osgi.framework.BundleContext;

/**
 * A web app context of the embedded Jetty server. Its resources come from the web app
 * folder and, for what the folder lacks, from the folders of its web app contributors,
 * in the order they were added. The bundle context is given to the web app as the
 * servlet context attribute <code>org.osgi.framework.BundleContext</code>.
 */
public class EmbeddedWebAppContext extends WebAppContext {

    /**
     * This is "org.osgi.framework.BundleContext", the attribute name the web app looks the bundle
     * context up by.
     */
    public static final String BUNDLE_CONTEXT_ATTRIBUTE = BundleContext.class.getName();

    private static Log logger = LogFactory.getLog(EmbeddedWebAppContext.class);

    private final List<Resource> contributions = new ArrayList<Resource>();

    public EmbeddedWebAppContext(String path, String contextRoot, BundleContext bundleContext) {
        super(path, contextRoot);
        setAttribute(BUNDLE_CONTEXT_ATTRIBUTE, bundleContext);
        // Any FormAuthenticator that web.xml sets is replaced by a FormOrBasicAuthenticator, so
        // FORM-login apps also take BASIC credentials. Other authenticators pass through
        // unchanged.
        setSecurityHandler(new SecurityHandler() {
            public void setAuthenticator(Authenticator authenticator) {
                super.setAuthenticator(authenticator instanceof FormAuthenticator ? new FormOrBasicAuthenticator() : authenticator);
            }
        });
    }

    /**
     * The FORM login of web.xml, which also takes the HTTP BASIC credentials a request carries.
     * Without security constraints a request is authenticated when the web app asks who its
     * user is; a request without credentials, or with wrong ones, then stays anonymous.
     */
    static class FormOrBasicAuthenticator extends FormAuthenticator {

        private static final long serialVersionUID = 1L;

        private final BasicAuthenticator basic = new BasicAuthenticator();

        public Principal authenticate(UserRealm realm, String pathInContext, Request request, Response response) throws IOException {
            String authorization = request.getHeader(HttpHeaders.AUTHORIZATION);
            // This is a case-insensitive match on the six characters "Basic " including the space.
            // Any other scheme, or no header, goes to the form login.
            if (authorization != null && authorization.regionMatches(true, 0, "Basic ", 0, 6)) { //$NON-NLS-1$
                // The response is passed as null, so the basic path has no response to write to.
                // Only the form path below gets it.
                return basic.authenticate(realm, pathInContext, request, null);
            }
            return super.authenticate(realm, pathInContext, request, response);
        }
    }

    /**
     * Adds the folder of a web app contributor to the resources of this context.
     */
    public void addContributor(WebAppContributionConfig config) {
        try {
            // A missing path or a plain file is logged and skipped, never thrown, so one bad
            // contributor does not stop the web app.
            Resource contribution = Resource.newResource(config.getContributionPath());
            if (contribution.isDirectory()) {
                // Contributors are looked up in the order they were added, after the web app
                // folder.
                contributions.add(contribution);
            } else {
                logger.error("WebApp Contributor [" + config.getContributionPath() + "] is not a folder");
            }
        } catch (IOException e) {
            logger.error("Could not add WebApp Contributor [" + config.getContributionPath() + "]", e);
        }
    }

    /**
     * Makes the base resource of the context the web app folder followed by the folders
     * of the contributors.
     */
    protected void resolveWebApp() throws IOException {
        // The base resource must be resolved first, because it is wrapped below.
        super.resolveWebApp();
        Resource base = getBaseResource();
        // Without contributions the base stays the plain folder. A base that is already a
        // ResourceCollection is left as is, so contributions are never added twice.
        if (!contributions.isEmpty() && !(base instanceof ResourceCollection)) {
            List<Resource> resources = new ArrayList<Resource>();
            // The web app folder goes first, so its files win over a contributor's file at the
            // same path.
            resources.add(base);
            resources.addAll(contributions);
            setBaseResource(new ResourceCollection(resources.toArray(new Resource[resources.size()])));
        }
    }
}
