package com.ibm.team.dashboard.service.tests.internal;

import junit.framework.TestCase;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.HttpClients;

/**
 * The base of the dashboard tests that call a running server over HTTP. The system property
 * jazz.server.url gives the server's web app URL, by default http://localhost:9080/jts.
 */
public abstract class AbstractDashboardTest extends TestCase {

	protected AbstractDashboardTest(String name) {
		super(name);
	}

	/**
	 * Each call builds a new client with the library's default configuration, so no client is
	 * shared between calls.
	 */
	protected HttpClient getHttpClient() {
		return HttpClients.createDefault();
	}

	protected String getJazzServerUrl() {
		return System.getProperty("jazz.server.url", "http://localhost:9080/jts"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * The repository's URL: the server's web app.
	 */
	protected String getRepositoryURL() {
		// Overriding getJazzServerUrl also changes this URL, because this method only forwards to
		// it.
		return getJazzServerUrl();
	}
}
