/*
 * Answers server configuration questions by reading named properties through the inherited string
 * and boolean getters, usually returning the value unchanged. Two answers take more work.
 * Anonymous access matches a request path against a '|'-separated prefix list, plus an optional
 * floating-license path. The CSRF exemption check parses a ';'-separated list of
 * class-glob:method-glob entries into a map on first use, then caches each per-class, per-method
 * answer in a concurrent map. activate must run before shouldCheckForCSRF, because it creates that
 * cache; deactivate drops the parsed map so the next lookup re-reads the property.
 */
package com.ibm.team.repository.service.internal;

import com.ibm.team.jfs.app.AppModeUtil;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.internal.util.RegularExpressionUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ServletConfigurationService extends AbstractService implements IServletConfigurationService {

    /**
     * Each constant is the key of one configuration property read through the inherited getters.
     */
    private static final String REPO_URL_USE_REQUEST_HOSTNAME = "server.repourl.use-request-hostname";  //$NON-NLS-1$

    private static final String REPO_URL_HOSTNAME = "server.repourl.hostname";  //$NON-NLS-1$

    private static final String REPO_URL_USE_CANONICAL_HOSTNAME = "server.repourl.use-canonical-hostname";  //$NON-NLS-1$

    private static final String WS_ALLOW_ADMIN_ACCESS = "ws.allow.admin.access";  //$NON-NLS-1$

    private static final String WS_ALLOW_IDENTITY_ASSERTION = "ws.allow.identity.assertion";  //$NON-NLS-1$

    private static final String WS_EXCEPTION_LOGGED = "ws.exception.logged";  //$NON-NLS-1$

    private static final String WS_USE_GZIP = "ws.use.gzip";  //$NON-NLS-1$

    private static final String ALLOWED_URL_PREFIXES = "servlet.allowedAnonymousURLPrefixes";  //$NON-NLS-1$
    
    private static final String ALLOWED_ANONYMOUS_FLOATING_LICENSE_ACCESS = "servlet.allowedAnonymousFloatingLicenseServer";  //$NON-NLS-1$
    /**
     * Path prefix that becomes reachable without login only when the anonymous floating-license
     * flag is on.
     */
    private static final String FLOATING_LICENSE_SERVICES_URL = "service/com.ibm.team.repository.service.internal.license.IFloatingLicenseService"; //$NON-NLS-1$

    private static final String WS_PIPELINE_BATCH_REQUEST = "ws.pipeline.batch.request";  //$NON-NLS-1$

    private static final String WS_ALLOW_SELF_REGISTRATION = "ws.allow.self.registration";  //$NON-NLS-1$
    
    private static final String USE_DELEGATED_AUTHENTICATION = "servlet.useDelegatedAuthentication";  //$NON-NLS-1$

    private static final String DISABLE_CSRF_CHECK_FILTER = "servlet.disable.csrfCheck.filter"; //$NON-NLS-1$
    private static final String SELF_REGISTRATION_ADMIN_EMAIL_LIST = "self.registration.adminEmaiList";
    
    /**
     * Class-name glob mapped to the set of method-name globs exempt from the CSRF check; built
     * lazily by getFilterMap and set back to null by deactivate.
     */
    private Map<String, Set<String>> disableCSRFCheckFilterMap = null;

    /**
     * Answers of shouldCheckForCSRF keyed "className:methodName", so each pair's globs are
     * evaluated once per activation.
     */
    private ConcurrentMap<String, Boolean> csrfCheckCache = null;

    private static Log LOG = LogFactory.getLog(ServletConfigurationService.class); 

    public String getHostName() {
        String hostName = getStringConfigProperty(REPO_URL_HOSTNAME);
        return hostName;
    }

    @Override
    protected void deactivate() {
        super.deactivate();
        // Dropping the map makes getFilterMap parse the property again on the next uncached
        // lookup.
        if (disableCSRFCheckFilterMap != null) {
            disableCSRFCheckFilterMap.clear();
            disableCSRFCheckFilterMap = null;
        }
    }

    @Override
    protected void activate() {
        // Created here rather than at the declaration, so every activation starts with an empty
        // cache.
        csrfCheckCache = new ConcurrentHashMap<String, Boolean>();
        super.activate();
    }

    @Override
    public boolean isAdminAccessAllowed() {
        boolean allowed = getBooleanConfigProperty(WS_ALLOW_ADMIN_ACCESS);
        return allowed;
    }
    
    /**
     * The property holds prefixes separated by '|'; blank entries are skipped and matching is a
     * case-sensitive startsWith. For example, "web/ | rest/" with path "rest/items" returns true
     * at the second prefix. A null property skips straight to the floating-license check.
     */
    public boolean isAnonymousAccessAllowed(String urlPath) {
        String urlPrefixes = getStringConfigProperty(ALLOWED_URL_PREFIXES);
        if (urlPrefixes != null) {
            String[] prefixes = urlPrefixes.split("\\|"); //$NON-NLS-1$
            for (String prefix : prefixes) {
                prefix = prefix.trim();
                if (prefix.length() > 0) {
                    if (urlPath.startsWith(prefix)) {
                        return true;
                    }
                }
            }
        }
        // The second way in: both the flag and the fixed license-service prefix must match.
        boolean anonymousFloatingServerAllowed = getBooleanConfigProperty(ALLOWED_ANONYMOUS_FLOATING_LICENSE_ACCESS);
        if (anonymousFloatingServerAllowed && urlPath.startsWith(FLOATING_LICENSE_SERVICES_URL)) {
            return true;
        }
        return false;
    }

    public boolean isIdentityAssertionAllowed() {
        boolean allowed = getBooleanConfigProperty(WS_ALLOW_IDENTITY_ASSERTION);
        return allowed;
    }

    public boolean isLoggingExceptions() {
        boolean logging = getBooleanConfigProperty(WS_EXCEPTION_LOGGED);
        if (!logging) {
            // A false property can still be overridden by enabling debug on the logger named
            // componentId + ".ws.exception.logged".
            logging = LogFactory.getLog(getComponentId() + '.' + WS_EXCEPTION_LOGGED).isDebugEnabled();
        }
        return logging;
    }

    public boolean isSelfRegistrationEnabled() {
        Boolean enabled = getBooleanConfigProperty(WS_ALLOW_SELF_REGISTRATION);
        // An absent value counts as disabled.
        if (enabled == null) {
            return false;
        }
        return enabled;
    }

    public boolean useBatchRequestPipeline() {
        boolean allowed = getBooleanConfigProperty(WS_PIPELINE_BATCH_REQUEST);
        return allowed;
    }

    public boolean useCanonicalHostName() {
        boolean useCanon = getBooleanConfigProperty(REPO_URL_USE_CANONICAL_HOSTNAME);
        return useCanon;
    }

    public boolean useGzipConfiguration() {
        boolean gzip = getBooleanConfigProperty(WS_USE_GZIP);
        return gzip;
    }

    public boolean useRequestHostName() {
        boolean useRequest = getBooleanConfigProperty(REPO_URL_USE_REQUEST_HOSTNAME);
        return useRequest;
    }

    public boolean useDelegatedAuthentication() {
        // Either the application mode or the property on its own is enough to enable delegation.
        if ((AppModeUtil.useDelegatedAuthentication()) || (getBooleanConfigProperty(USE_DELEGATED_AUTHENTICATION))) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Always returns null here.
     */
    public String internalServicePathPrefix() {
        return null;
    }

    public boolean shouldCheckForCSRF(Class<?> serviceClass, String methodName) {
        // For example, class a.IFoo and method get give the key "a.IFoo:get".
        String cacheKey = new StringBuilder(serviceClass.getName()).append(":").append(methodName).toString(); //$NON-NLS-1$
        Boolean answer = csrfCheckCache.get(cacheKey);
        // Two threads may both miss and compute the same answer; the second put only overwrites an
        // equal value.
        if (answer == null) {
            answer = isClassAndMethodInCSRFFilter(serviceClass, methodName);
            csrfCheckCache.put(cacheKey, answer);
        }
        return answer;
    }

    /**
     * Returns false, meaning skip the check, when some entry's class glob matches the class name
     * and one of that entry's method globs matches the method name. lookingAt only requires the
     * match to start at the beginning of the name, not to cover all of it. Patterns are compiled
     * on every call, which the cache in shouldCheckForCSRF keeps to once per pair.
     */
    private boolean isClassAndMethodInCSRFFilter(Class<?> serviceClass, String methodName) {
        Map<String, Set<String>> filterMap = getFilterMap();
        for (Map.Entry<String, Set<String>> entry : filterMap.entrySet()) {
            Pattern pattern = Pattern.compile(RegularExpressionUtil.convertGlobToRegex(entry.getKey()));
            if (pattern.matcher(serviceClass.getName()).lookingAt()) {
                // matches this class
                for (String method : entry.getValue()) {
                    pattern = Pattern.compile(RegularExpressionUtil.convertGlobToRegex(method));
                    if (pattern.matcher(methodName).lookingAt()) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Parses entries such as "a.IFoo:get*;a.IBar:post" into {a.IFoo=[get*], a.IBar=[post]}.
     * Repeated class globs merge into one set. "a:b:c" and "a:" both split to a length other than
     * 2 and are logged and skipped, because split drops trailing empty strings. ":m" is skipped
     * silently because the class part is empty. "a: " adds an empty set, which never matches.
     */
    private Map<String, Set<String>> getFilterMap() {
        if (disableCSRFCheckFilterMap == null) {
            disableCSRFCheckFilterMap = new HashMap<String, Set<String>>();
            String value = getStringConfigProperty(DISABLE_CSRF_CHECK_FILTER);
            if (value != null) {
                StringTokenizer st = new StringTokenizer(value, ";"); //$NON-NLS-1$
                while (st.hasMoreTokens()) {
                    String entry = st.nextToken();
                    String[] interfaceNameAndMethod = entry.split(":"); //$NON-NLS-1$
                    if (interfaceNameAndMethod.length == 2) {
                        String interfaceName = interfaceNameAndMethod[0].trim();
                        if (interfaceName.length() > 0) {
                            Set<String> methods = disableCSRFCheckFilterMap.get(interfaceName);
                            if (methods == null) {
                                methods = new HashSet<String>();
                                disableCSRFCheckFilterMap.put(interfaceName, methods);
                            }
                            String methodName = interfaceNameAndMethod[1].trim();
                            if (methodName.length() > 0) {
                                methods.add(methodName);
                            }
                        }
                    } else {
                        LOG.warn(String
                                .format("The value '%s' specified as a disable CSRF check filter entry is incorrectly formatted.  If must be in the format {service-name}:{method-name}", //$NON-NLS-1$
                                        entry));
                    }
                }
            }
        }
        return disableCSRFCheckFilterMap;
    }
    
    public String getSelfRegistrationAdminEmailList()
    {
    	// Returns the raw property string, which may be null.
    	return getStringConfigProperty(SELF_REGISTRATION_ADMIN_EMAIL_LIST);
    }

}
