package com.ibm.team.lpa.common.util.resources;

/**
 * An application's version, such as "4.0.1": its major version.
 */
public class AppVersion {

	private final int version;

	private final String value;

	public AppVersion(String version) {
		this.value = version;
		String major = version.trim().split("\\.")[0]; //$NON-NLS-1$
		// "4.0.1" gives 4; "v4" or "" gives 0. A null version throws NullPointerException.
		this.version = major.matches("\\d+") ? Integer.parseInt(major) : 0; //$NON-NLS-1$
	}

	public int getVersion() {
		return version;
	}

	public String getValue() {
		return value;
	}
}
