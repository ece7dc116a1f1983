package com.ibm.team.datawarehouse.service.etl.util;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * Functions of the data warehouse's loads.
 */
public class DataWarehouseFunctions {

	/**
	 * The URL without its port where the port is the scheme's default (80 for http, 443 for
	 * https); any other text is returned as it is.
	 */
	public static String removeDefaultPort(String url) {
		if (url == null) {
			return null;
		}
		try {
			URI uri = new URI(url);
			int port = uri.getPort();
			if (("http".equalsIgnoreCase(uri.getScheme()) && port == 80) || ("https".equalsIgnoreCase(uri.getScheme()) && port == 443)) { //$NON-NLS-1$ //$NON-NLS-2$
				return new URI(uri.getScheme(), uri.getUserInfo(), uri.getHost(), -1, uri.getPath(), uri.getQuery(), uri.getFragment()).toString();
			}
		} catch (URISyntaxException e) {
			// not a URL
		}
		return url;
	}
}
