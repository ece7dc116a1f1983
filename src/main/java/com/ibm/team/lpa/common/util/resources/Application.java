/*
 * Holds an application's identifier, title, parsed version and root services URL. The constructor
 * sets all four final fields once, with no checks, and the getters hand them back unchanged.
 */
package com.ibm.team.lpa.common.util.resources;

/**
 * An application this server works with: a friend, named by its root services.
 */
public class Application {

	private final String identifier;
	private final String title;
	/**
	 * The version as an AppVersion, which keeps the raw string and its major number, or 0 when the
	 * first dotted part is not all digits.
	 */
	private final AppVersion version;
	private final String rootServicesUrl;

	public Application(String identifier, String title, AppVersion version, String rootServicesUrl) {
		this.identifier = identifier;
		this.title = title;
		this.version = version;
		this.rootServicesUrl = rootServicesUrl;
	}

	public String getIdentifier() {
		return identifier;
	}

	public String getTitle() {
		return title;
	}

	public AppVersion getVersion() {
		return version;
	}

	public String getRootServicesUrl() {
		return rootServicesUrl;
	}
}
