package com.ibm.team.repository.service;

import com.ibm.team.repository.service.internal.TeamServiceContext;
import com.ibm.team.repository.service.internal.property.RepositoryServiceProperties;

import java.util.Dictionary;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The base of the server's services. The service registry creates each service declared in
 * plugin.xml, then calls {@link #activate()}; {@link #getService(Class)} returns the service
 * registered for an interface. Configuration properties are read from teamserver.properties, with
 * the defaults the service's declaration gives.
 */
public abstract class AbstractService {

	private final Log log = LogFactory.getLog(getClass());

	private final Map<Class<?>, Dictionary<String, String>> providedServiceProperties = new ConcurrentHashMap<Class<?>, Dictionary<String, String>>();

	/**
	 * Called once the service and the services it requires are created.
	 */
	protected void activate() {
	}

	/**
	 * Called when the server stops.
	 */
	protected void deactivate() {
	}

	public Log getLog() {
		return log;
	}

	public <T> T getService(Class<T> serviceInterface) {
		return serviceInterface.cast(getService(serviceInterface.getName()));
	}

	/**
	 * @throws IllegalStateException if no service provides the interface
	 */
	public Object getService(String serviceInterfaceName) {
		Object service = ServiceRegistry.getInstance().getService(serviceInterfaceName);
		if (service == null) {
			throw new IllegalStateException("No service is registered for " + serviceInterfaceName); //$NON-NLS-1$
		}
		return service;
	}

	public String getStringConfigProperty(String name) {
		return RepositoryServiceProperties.INSTANCE.getProperty(name, ServiceRegistry.getInstance().getConfigurationDefault(this, name));
	}

	public boolean getBooleanConfigProperty(String name) {
		return Boolean.parseBoolean(getStringConfigProperty(name));
	}

	public long getLongConfigProperty(String name) {
		return Long.parseLong(getStringConfigProperty(name).trim());
	}

	public int getIntegerConfigProperty(String name) {
		return Integer.parseInt(getStringConfigProperty(name).trim());
	}

	/**
	 * Publishes properties of a service this service provides, such as whether it is connected.
	 */
	protected void setProvidedServiceProperties(Class<?> serviceInterface, Dictionary<String, String> properties) {
		providedServiceProperties.put(serviceInterface, properties);
	}

	/**
	 * The public URL of this repository, with a trailing slash.
	 */
	public String getPublicRepositoryURL() {
		return getService(IServerDescriptionService.class).getPublicUriRoot() + '/';
	}

	/**
	 * The URL of the repository as the current request reached it, such as https://host:9443/jts.
	 */
	protected String getRepositoryURL() {
		TeamServiceContext context = TeamServiceContext.getCurrent();
		if (context == null) {
			return null;
		}
		HttpServletRequest request = context.getHttpServletRequest();
		return request.getScheme() + "://" + request.getServerName() + ':' + request.getServerPort() + request.getContextPath(); //$NON-NLS-1$
	}
}
