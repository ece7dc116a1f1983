package com.ibm.team.repository.service;

import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IContributorIdentity;
import com.ibm.team.repository.common.IContributorRecord;
import com.ibm.team.repository.common.IContributorRecordHandle;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.ContributorIdentity;
import com.ibm.team.repository.common.model.RepositoryFactory;
import com.ibm.team.repository.common.model.RepositoryPackage;
import com.ibm.team.repository.common.transport.ITeamServiceContext;
import com.ibm.team.repository.service.internal.TeamServiceContext;
import com.ibm.team.repository.service.internal.property.RepositoryServiceProperties;

import java.util.ArrayList;
import java.util.Dictionary;
import java.util.List;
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

	/**
	 * getClass() names the log after the concrete service, not after this class.
	 */
	private final Log log = LogFactory.getLog(getClass());

	/**
	 * A ConcurrentHashMap, so binding may happen while other threads look services up. A null key
	 * or value makes putAll throw.
	 */
	private final Map<String, Object> boundServices = new ConcurrentHashMap<String, Object>();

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

	/**
	 * Called when the configuration properties changed.
	 */
	protected void configurationChanged() {
	}

	public Log getLog() {
		return log;
	}

	/**
	 * @return the service registered for the interface, or null when none provides it (as the
	 *         callers that test for null expect)
	 */
	public <T> T getService(Class<T> serviceInterface) {
		// A bound service takes precedence over the registry. Both are looked up by interface
		// name.
		Object bound = boundServices.get(serviceInterface.getName());
		// A null result passes through the cast. An object that does not implement the interface
		// throws ClassCastException.
		return serviceInterface.cast(bound != null ? bound : ServiceRegistry.getInstance().getService(serviceInterface.getName()));
	}

	/**
	 * Binds services to this instance, by interface name, in place of those the registry holds.
	 */
	public void bindRequiredServices(Map<String, Object> services) {
		boundServices.putAll(services);
	}

	/**
	 * @throws IllegalStateException if no service provides the interface
	 */
	public Object getService(String serviceInterfaceName) {
		// Unlike getService(Class), this ignores bound services and throws instead of returning
		// null.
		Object service = ServiceRegistry.getInstance().getService(serviceInterfaceName);
		if (service == null) {
			throw new IllegalStateException("No service is registered for " + serviceInterfaceName); //$NON-NLS-1$
		}
		return service;
	}

	public String getStringConfigProperty(String name) {
		// The value from teamserver.properties, or else the default in the service's declaration.
		return RepositoryServiceProperties.INSTANCE.getProperty(name, ServiceRegistry.getInstance().getConfigurationDefault(this, name));
	}

	public Object getConfigurationProperty(String name) {
		return getStringConfigProperty(name);
	}

	public boolean getBooleanConfigProperty(String name) {
		// Anything other than "true", in any letter case, gives false; that includes null.
		return Boolean.parseBoolean(getStringConfigProperty(name));
	}

	public long getLongConfigProperty(String name) {
		// trim() tolerates spaces around the value in the file. A null value or a value that is
		// not a number throws.
		return Long.parseLong(getStringConfigProperty(name).trim());
	}

	public Integer getIntegerConfigProperty(String name) {
		return Integer.valueOf(getStringConfigProperty(name).trim());
	}

	/**
	 * Publishes properties of a service this service provides, such as whether it is connected.
	 */
	protected void setProvidedServiceProperties(Class<?> serviceInterface, Dictionary<String, String> properties) {
		providedServiceProperties.put(serviceInterface, properties);
	}

	/**
	 * The id of the component the service belongs to: the <code>componentId</code> of its
	 * declaration, by default the repository's namespace.
	 */
	public String getComponentId() {
		return ServiceRegistry.getInstance().getComponentId(this);
	}

	/**
	 * The public URL of the repository, ending with a slash, such as https://host:9443/jts/.
	 */
	public String getPublicRepositoryURL() {
		return getService(IServerDescriptionService.class).getPublicUriRoot() + '/';
	}

	/**
	 * The path of the repository on its server, such as /jts.
	 */
	public String getRepositoryContextRoot() {
		return java.net.URI.create(getService(IServerDescriptionService.class).getPublicUriRoot()).getPath();
	}

	/**
	 * The context of the request the current thread serves, or null outside a request.
	 */
	protected ITeamServiceContext getTeamServiceContext() {
		return TeamServiceContext.getCurrent();
	}

	/**
	 * The contributor the current request is served for, or null if none is known.
	 */
	protected IContributorHandle getAuthenticatedContributor() {
		TeamServiceContext context = TeamServiceContext.getCurrent();
		UUID id = context == null ? null : context.getContributorUUID();
		// A handle to the item only, with no state id.
		return id == null ? null : (IContributorHandle) IContributor.ITEM_TYPE.createItemHandle(id, null);
	}

	/**
	 * The identities of the user the current request is served for, or null if none are known.
	 */
	protected List<IContributorIdentity> getAuthenticatedContributorIdentities() {
		TeamServiceContext context = TeamServiceContext.getCurrent();
		UUID[] ids = context == null ? null : context.getContributorIdentities();
		if (ids == null) {
			return null;
		}
		List<IContributorIdentity> identities = new ArrayList<IContributorIdentity>(ids.length);
		for (UUID id : ids) {
			// Each identity is new, with only its id set.
			ContributorIdentity identity = (ContributorIdentity) RepositoryFactory.eINSTANCE.create(RepositoryPackage.eINSTANCE.getContributorIdentity());
			identity.eSet(RepositoryPackage.eINSTANCE.getContributorIdentity_Id(), id);
			identities.add(identity);
		}
		return identities;
	}

	/**
	 * The contributor record of the user the current request is served for, or null if none is
	 * known.
	 */
	protected IContributorRecordHandle getAuthenticatedContributorRecord() {
		TeamServiceContext context = TeamServiceContext.getCurrent();
		UUID id = context == null ? null : context.getContributorRecordUUID();
		return id == null ? null : (IContributorRecordHandle) IContributorRecord.ITEM_TYPE.createItemHandle(id, null);
	}

	/**
	 * The URL of the repository as the current request reached it, such as https://host:9443/jts.
	 */
	protected String getRepositoryURL() {
		TeamServiceContext context = TeamServiceContext.getCurrent();
		if (context == null) {
			return null;
		}
		// A URL that the context already holds takes precedence over the URL rebuilt from the
		// request.
		if (context.getRepositoryURL() != null) {
			return context.getRepositoryURL();
		}
		HttpServletRequest request = context.getHttpServletRequest();
		if (request == null) {
			return null;
		}
		return request.getScheme() + "://" + request.getServerName() + ':' + request.getServerPort() + request.getContextPath(); //$NON-NLS-1$
	}

	/**
	 * The URL of the repository as the current request reached it, or outside a request its public
	 * URL.
	 */
	protected String getRequestRepositoryURL() {
		String url = getRepositoryURL();
		// A request URL carries no trailing slash, while the public URL ends with one.
		return url != null ? url : getPublicRepositoryURL();
	}

	/**
	 * The locales of the current request's client, most preferred first (see {@link ClientMessages}).
	 */
	protected java.util.Enumeration getClientLocales() {
		return ClientMessages.getLocales();
	}

	/**
	 * The version of a component the client of the current request says it runs, from the header
	 * X-com-ibm-team-configuration-versions ("componentId=version, ..."), or null.
	 */
	protected String getRequestingConfigurationVersionFor(String componentId) {
		TeamServiceContext context = TeamServiceContext.getCurrent();
		HttpServletRequest request = context != null ? context.getHttpServletRequest() : null;
		String header = request != null ? request.getHeader("X-com-ibm-team-configuration-versions") : null; //$NON-NLS-1$
		if (header == null) {
			return null;
		}
		// Example: the header "a=1.0, b=2.0" gives "2.0" for "b". The first matching entry wins,
		// and entries without '=' are skipped.
		for (String entry : header.split(",")) { //$NON-NLS-1$
			// A limit of 2 keeps any further '=' inside the version.
			String[] pair = entry.trim().split("=", 2); //$NON-NLS-1$
			if (pair.length == 2 && pair[0].trim().equals(componentId)) {
				return pair[1].trim();
			}
		}
		return null;
	}
}
