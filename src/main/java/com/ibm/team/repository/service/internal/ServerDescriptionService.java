package com.ibm.team.repository.service.internal;

import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IServerDescriptionService;
import com.ibm.team.server.embedded.jetty.Activator;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Describes this server from its settings: the public URL is the setting
 * {@value #PUBLIC_URI_ROOT_PROPERTY}, or else the HTTPS URL of this host and the server's HTTPS
 * port.
 */
public class ServerDescriptionService extends AbstractService implements IServerDescriptionService {

	static final String PUBLIC_URI_ROOT_PROPERTY = "publicUriRoot"; //$NON-NLS-1$

	static final String JAZZ_TEAM_SERVER_URL_PROPERTY = "jazzTeamServer.url"; //$NON-NLS-1$

	static final String JAZZ_TEAM_SERVER_DISCOVERY_PROPERTY = "jazzTeamServer.discoveryUri"; //$NON-NLS-1$

	/** The context root of the server's web application. */
	private static final String CONTEXT_ROOT = "/jts"; //$NON-NLS-1$

	public String getJazzTeamServerURI() {
		return getPublicUriRoot() + '/';
	}

	public String getPublicUriRoot() {
		String configured = getStringConfigProperty(PUBLIC_URI_ROOT_PROPERTY);
		if (configured != null && configured.trim().length() > 0) {
			configured = configured.trim();
			return configured.endsWith("/") ? configured.substring(0, configured.length() - 1) : configured; //$NON-NLS-1$
		}
		String host;
		try {
			// The canonical name may need a name lookup. An unresolvable local host falls back to
			// localhost.
			host = InetAddress.getLocalHost().getCanonicalHostName();
		} catch (UnknownHostException e) {
			host = "localhost"; //$NON-NLS-1$
		}
		return "https://" + host + ':' + Activator.getHttpsPort() + CONTEXT_ROOT; //$NON-NLS-1$
	}

	/**
	 * @return true: this server's web app is the Jazz Team Server
	 */
	public boolean isThisJazzTeamServer() {
		return true;
	}

	public String getConfiguredJazzTeamServerURI() {
		String configured = getStringConfigProperty(JAZZ_TEAM_SERVER_URL_PROPERTY);
		if (configured == null || configured.trim().length() == 0) {
			return getJazzTeamServerURI();
		}
		configured = configured.trim();
		// Unlike the public root, this URL keeps or gains a trailing slash, because "rootservices"
		// is appended to it.
		return configured.endsWith("/") ? configured : configured + '/'; //$NON-NLS-1$
	}

	public String getJazzTeamServerDiscoveryService() {
		String configured = getStringConfigProperty(JAZZ_TEAM_SERVER_DISCOVERY_PROPERTY);
		if (configured == null || configured.trim().length() == 0) {
			return getConfiguredJazzTeamServerURI() + "rootservices"; //$NON-NLS-1$
		}
		// A configured discovery URI is only trimmed. Its slashes are left as they are.
		return configured.trim();
	}

	/**
	 * @return true: the Jazz Team Server provides the core integration services
	 */
	public boolean providesCoreIntegrationServices() {
		return isThisJazzTeamServer();
	}
}
