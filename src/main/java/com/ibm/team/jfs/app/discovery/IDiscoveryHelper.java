package com.ibm.team.jfs.app.discovery;

import java.io.IOException;

/**
 * Reads the services a discovery document describes.
 */
public interface IDiscoveryHelper {

	/**
	 * @param type the rdf:type (or element type) of the service
	 * @param title the service's dc:title, or null for any
	 * @return the first service of the type, or null
	 * @throws IOException if the document cannot be read
	 */
	IServiceResource getService(String type, String title) throws IOException;
}
