package com.ibm.team.fulltext.common;

import java.io.File;

/**
 * Where the full-text indexes live: <code>&lt;base&gt;/&lt;indexName&gt;/&lt;type&gt;</code>, each
 * part left out when null. The base defaults to the folder <code>fulltext</code>; a relative base
 * is taken in the server's data directory, or else in the working directory.
 */
public final class IndexConfig {

	/** The server's data directory, against which a relative base is resolved when it is set. */
	private static final String DATA_DIR_PROPERTY = "teamserver.data.dir"; //$NON-NLS-1$

	/**
	 * Volatile so a base set on one thread is seen by the others; null means the default folder
	 * fulltext.
	 */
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
		String dataDir = System.getProperty(DATA_DIR_PROPERTY);
		// An absolute base ignores the data directory; with data directory d, base fulltext, index
		// client and type t, the result is d/fulltext/client/t.
		if (!location.isAbsolute() && dataDir != null) {
			location = new File(dataDir, location.getPath());
		}
		if (indexName != null) {
			location = new File(location, indexName);
		}
		if (type != null) {
			location = new File(location, type);
		}
		if (create) {
			// The path is returned whether or not the folders could be made.
			location.mkdirs();
		}
		return location.getAbsolutePath();
	}
}
