package com.ibm.team.repository.jdbcdriver.internal.derby;

import com.ibm.team.repository.service.db.provider.IJDBCLocation;
import com.ibm.team.repository.service.internal.property.RepositoryServiceProperties;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

/**
 * The location of an embedded Derby database: its folder, optionally after
 * <code>jdbc:derby:</code>, then optional attributes such as <code>;user=u;password=p</code>. A
 * relative folder lies in the server's data directory.
 */
public class DerbyJDBCLocation implements IJDBCLocation {

	static final String URL_PREFIX = "jdbc:derby:"; //$NON-NLS-1$

	private final File directory;
	private final String attributes;

	public DerbyJDBCLocation(String location) {
		// Surrounding spaces are dropped; the prefix is matched case-sensitively, so JDBC:DERBY:
		// stays part of the path.
		String spec = location.trim();
		if (spec.startsWith(URL_PREFIX)) {
			spec = spec.substring(URL_PREFIX.length());
		}
		// The first semicolon splits path from attributes, and the attributes keep it:
		// "jdbc:derby:db;create=true" gives path db and ";create=true".
		int semicolon = spec.indexOf(';');
		String path = semicolon < 0 ? spec : spec.substring(0, semicolon);
		attributes = semicolon < 0 ? "" : spec.substring(semicolon); //$NON-NLS-1$
		File file = new File(path);
		// A relative path is resolved once, against the data directory at construction time.
		directory = file.isAbsolute() ? file : new File(RepositoryServiceProperties.getDataDirectory(), path);
	}

	/**
	 * @return the JDBC URL of the database with the location's attributes
	 */
	public String getConnectionURL() {
		return URL_PREFIX + directory.getAbsolutePath() + attributes;
	}

	/**
	 * @return the JDBC URL that shuts the database down, with the location's attributes but
	 *         <code>create</code>
	 */
	public String getShutdownURL() {
		StringBuilder url = new StringBuilder(URL_PREFIX).append(directory.getAbsolutePath());
		// The leading semicolon yields an empty first piece, which is skipped:
		// ";create=true;user=u" gives "...;user=u;shutdown=true". create= is matched in any case.
		for (String attribute : attributes.split(";")) { //$NON-NLS-1$
			if (attribute.length() > 0 && !attribute.toLowerCase(Locale.ENGLISH).startsWith("create=")) { //$NON-NLS-1$
				url.append(';').append(attribute);
			}
		}
		return url.append(";shutdown=true").toString(); //$NON-NLS-1$
	}

	/**
	 * @return the JDBC URL with the value of any password attribute hidden
	 */
	public String getLoggableLocation() {
		// (?i) also catches PASSWORD=. The value up to the next semicolon becomes ****, so
		// ";password=p;user=u" ends in ";password=****;user=u".
		return getConnectionURL().replaceAll("(?i)(;password=)[^;]*", "$1****"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * The canonical path of the database's folder: every spelling of the same folder gives the
	 * same string.
	 */
	@Override
	public String getUniqueLocationString() {
		try {
			return directory.getCanonicalPath();
		} catch (IOException e) {
			// When the canonical path cannot be read, the absolute path is used instead, and it
			// may spell the same folder differently.
			return directory.getAbsolutePath();
		}
	}
}
