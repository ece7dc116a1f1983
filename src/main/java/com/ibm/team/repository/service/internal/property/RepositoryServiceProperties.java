/*
 * Resolves server settings by name, where a system property is consulted first and the properties
 * file loaded once into INSTANCE is the fallback. The typed getters add trimming and defaults, and
 * setProperty changes only the in-memory copy.
 */
package com.ibm.team.repository.service.internal.property;

import com.ibm.team.repository.common.util.IComponentProperties;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The server's settings: the teamserver.properties file in the server's data directory (the
 * system property teamserver.data.dir, by default the folder data under the working directory),
 * where a system property of the same name takes precedence.
 */
public class RepositoryServiceProperties implements IComponentProperties {

	public static final String DATA_DIR_PROPERTY = "teamserver.data.dir"; //$NON-NLS-1$

	public static final String PROPERTIES_FILE = "teamserver.properties"; //$NON-NLS-1$

	private static final Log LOG = LogFactory.getLog(RepositoryServiceProperties.class);

	/**
	 * The singleton is created when the class is loaded, so the file is read once and later edits
	 * to it are not seen.
	 */
	public static final RepositoryServiceProperties INSTANCE = new RepositoryServiceProperties();

	private final Properties properties = new Properties();

	private RepositoryServiceProperties() {
		// The data directory is resolved at construction, and a missing file leaves the properties
		// empty.
		File file = new File(getDataDirectory(), PROPERTIES_FILE);
		if (file.isFile()) {
			try (InputStream in = new FileInputStream(file)) {
				properties.load(in);
			} catch (IOException e) {
				// A read error is logged rather than thrown, so construction still completes.
				LOG.error("Could not read " + file, e); //$NON-NLS-1$
			}
		}
	}

	public static File getDataDirectory() {
		// A relative directory is resolved against the working directory at the time of the call.
		return new File(System.getProperty(DATA_DIR_PROPERTY, "data")).getAbsoluteFile(); //$NON-NLS-1$
	}

	public String getProperty(String name) {
		String value = System.getProperty(name);
		return value != null ? value : properties.getProperty(name);
	}

	public String getProperty(String name, String defaultValue) {
		String value = getProperty(name);
		return value != null ? value : defaultValue;
	}

	public boolean getBooleanProperty(String name) {
		// A missing value parses as false.
		return Boolean.parseBoolean(getProperty(name));
	}

	public boolean getBooleanProperty(String name, boolean defaultValue) {
		String value = getProperty(name);
		// Only "true", ignoring case and surrounding spaces, gives true; any other present value
		// gives false rather than the default.
		return value != null ? Boolean.parseBoolean(value.trim()) : defaultValue;
	}

	public int getIntegerProperty(String name, int defaultValue) {
		String value = getProperty(name);
		if (value != null) {
			try {
				// A value such as "12x" logs a warning and yields the default.
				return Integer.parseInt(value.trim());
			} catch (NumberFormatException e) {
				LOG.warn("Not a number: " + name + '=' + value); //$NON-NLS-1$
			}
		}
		return defaultValue;
	}

	public void setProperty(String name, String value) {
		// The value is not written to the file, and a system property of the same name still wins
		// in getProperty.
		properties.setProperty(name, value);
	}

	public void setProperty(String name, boolean value) {
		setProperty(name, Boolean.toString(value));
	}
}
