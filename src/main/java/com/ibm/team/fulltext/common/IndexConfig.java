package com.ibm.team.fulltext.common;

import java.io.File;

/**
 * Where the full-text indexes live: <code>&lt;base&gt;/&lt;indexName&gt;/&lt;type&gt;</code>, each
 * part left out when null. The base defaults to the folder <code>fulltext</code> in the working
 * directory.
 */
public final class IndexConfig {

	private static volatile String fgBaseLocation;

	private IndexConfig() {
	}

	public static void setIndexBaseLocation(String baseLocation) {
		fgBaseLocation = baseLocation;
	}

	/**
	 * @param create whether to create the folder if it is missing
	 */
	public static String getIndexLocation(String type, String indexName, boolean create) {
		File location = new File(fgBaseLocation == null ? "fulltext" : fgBaseLocation); //$NON-NLS-1$
		if (indexName != null) {
			location = new File(location, indexName);
		}
		if (type != null) {
			location = new File(location, type);
		}
		if (create) {
			location.mkdirs();
		}
		return location.getAbsolutePath();
	}
}
