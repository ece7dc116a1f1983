package net.galbenia.ajax.service.internal.util;

import com.ibm.team.repository.service.internal.auth.TeamServletUtil;

/**
 * How this server is deployed.
 */
public class EnvironmentUtil {

	private EnvironmentUtil() {
	}

	/**
	 * Whether users log in at the team server ({@link TeamServletUtil#useDelegatedAuthentication()}).
	 */
	public static boolean isDelegatingAuthentication() {
		return TeamServletUtil.useDelegatedAuthentication();
	}

	/**
	 * Whether the server holds a repository of its own: this server always does.
	 */
	public static boolean hasLocalRepository() {
		// This always returns true, so callers' branches for a server without a local repository
		// never run.
		return true;
	}
}
