package com.ibm.team.repository.service.internal;

import java.util.Map;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Base of the validators of a service's configuration properties: each problem is a status keyed
 * by the property it concerns.
 */
public abstract class AbstractRepositoryConfigurationPropertyValidator {

    /**
     * Every status this class creates carries this plug-in id.
     */
    private static final String PLUGIN_ID = "com.ibm.team.repository.service"; //$NON-NLS-1$

    /**
     * @param fast whether only the checks that need no outside server run
     * @param configServices the services the validator may call, by interface name
     */
    public abstract Map<String, IStatus> validateProperties(Map<String, Object> configProperties, boolean fast, Map<String, Object> configServices);

    /**
     * The form without the services map; every subclass must implement both forms.
     */
    public abstract Map<String, IStatus> validateProperties(Map<String, Object> configProperties, boolean finalValidation);

    /**
     * @return whether there are properties to validate
     */
    protected boolean shouldValidate(Map<String, Object> configProperties, boolean fast, Map<String, Object> configServices) {
        // Null or empty properties mean nothing to validate. This base check ignores fast and
        // configServices; only overrides can use them.
        return configProperties != null && !configProperties.isEmpty();
    }

    /** @return whether the server runs in Tomcat, whose home the JVM names */
    protected boolean isTomcatFilesDetected() {
        // Only the presence of the property counts, not whether the folder exists.
        return System.getProperty("catalina.home") != null; //$NON-NLS-1$
    }

    /** @return whether the server runs in WebSphere, whose install root the JVM names */
    protected boolean isWASFilesDetected() {
        return System.getProperty("was.install.root") != null; //$NON-NLS-1$
    }

    protected IStatus createInfo(String message) {
        return new Status(IStatus.INFO, PLUGIN_ID, message);
    }

    protected IStatus createWarning(String message) {
        return new Status(IStatus.WARNING, PLUGIN_ID, message);
    }

    protected IStatus createError(String message) {
        return new Status(IStatus.ERROR, PLUGIN_ID, message);
    }
}
