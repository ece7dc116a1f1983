package com.ibm.team.reports.service.oda.internal;

import org.eclipse.datatools.connectivity.oda.IConnection;
import org.eclipse.datatools.connectivity.oda.IDriver;
import org.eclipse.datatools.connectivity.oda.LogConfiguration;

/**
 * The driver of the reports' ODA data source over the data warehouse and the repository's items,
 * declared in plugin.xml: its connections are {@link ServiceConnection}s.
 */
public class ServiceDriver implements IDriver {

	private Object appContext;

	/**
	 * Every data source type gets a ServiceConnection; the type is not read.
	 */
	public IConnection getConnection(String dataSourceType) {
		ServiceConnection connection = new ServiceConnection();
		// Each connection takes the context set so far; a context set later reaches only
		// connections made after it.
		connection.setAppContext(appContext);
		return connection;
	}

	public void setLogConfiguration(LogConfiguration configuration) {
	}

	/**
	 * No limit.
	 */
	public int getMaxConnections() {
		return 0;
	}

	public void setAppContext(Object context) {
		this.appContext = context;
	}
}
