package com.ibm.team.jfs.app;

/**
 * How the application runs, as the system properties of its start say.
 */
public final class AppModeUtil {

	/** If true, users log in at the team server and this server trusts its tokens. */
	public static final String USE_DELEGATED_AUTHENTICATION_PROPERTY = "com.ibm.team.jfs.app.useDelegatedAuthentication"; //$NON-NLS-1$

	private AppModeUtil() {
	}

	public static boolean useDelegatedAuthentication() {
		// Boolean.getBoolean is true only for the value "true", ignoring case; an unset property
		// or any other value gives false.
		return Boolean.getBoolean(USE_DELEGATED_AUTHENTICATION_PROPERTY);
	}
}
