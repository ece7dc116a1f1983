package com.ibm.team.lpa.app.templates.internal.model;

import com.ibm.team.jfs.app.discovery.utils.RootServicesUtil;

import java.net.URI;

/**
 * An application a template names: a server, by its root services.
 */
public class Application {

	private final String name;
	private final URI rootServices;

	public Application(String name, URI rootServices) {
		this.name = name;
		this.rootServices = rootServices;
	}

	public String getName() {
		return name;
	}

	public URI getRootServices() {
		return rootServices;
	}

	/** The URL the root services lie under. */
	public URI getBaseUri() {
		String url = rootServices.toString();
		// For example, ".../jts/rootservices" gives ".../jts". A URI with no '/' makes substring
		// throw StringIndexOutOfBoundsException.
		return URI.create(url.substring(0, url.lastIndexOf('/')));
	}

	/** The project-areas feed the application's root services name. */
	public String getProjectService() {
		return RootServicesUtil.instance(rootServices.toString()).getProjectAreasService();
	}
}
