/*
 * Adapts an IUserRegistry to Jetty's UserRealm. authenticate checks the credentials with the
 * registry and then builds a principal holding the user's groups as fetched at that moment.
 * isUserInRole checks that stored set, and reauthenticate fetches again only to see that the user
 * can still be looked up. Role pushing and popping, disassociate and logout change nothing.
 */
package com.ibm.team.repository.service.internal.userregistry;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.userregistry.provider.IUserRegistry;

import java.security.Principal;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.mortbay.jetty.Request;
import org.mortbay.jetty.security.UserRealm;

/**
 * The web server's realm over a user registry: a user logs in with the password the registry
 * keeps, and has the roles of the registry's groups for the user.
 */
public class UserRegistryRealm implements UserRealm {

	public static final String NAME = "Team Server"; //$NON-NLS-1$

	private static final Log LOG = LogFactory.getLog(UserRegistryRealm.class);

	private final IUserRegistry registry;

	public UserRegistryRealm(IUserRegistry registry) {
		this.registry = registry;
	}

	private static class User implements Principal {
		private final String name;
		private final Set<String> roles;

		User(String name, Set<String> roles) {
			this.name = name;
			this.roles = roles;
		}

		public String getName() {
			return name;
		}
	}

	public String getName() {
		return NAME;
	}

	public Principal getPrincipal(String username) {
		return user(username);
	}

	private Principal user(String username) {
		try {
			// The group array becomes a HashSet so isUserInRole can test membership with contains,
			// and duplicate names collapse into one; a lookup failure yields null instead of an
			// exception.
			return new User(username, new HashSet<String>(Arrays.asList(registry.fetchGroupsForUser(username))));
		} catch (TeamRepositoryException e) {
			LOG.debug("No user " + username, e); //$NON-NLS-1$
			return null;
		}
	}

	public Principal authenticate(String username, Object credentials, Request request) {
		// Null credentials are refused before the registry is asked; any other credentials are
		// compared as their toString form.
		if (credentials == null || !registry.validateUserCredentials(username, credentials.toString())) {
			return null;
		}
		return user(username);
	}

	public boolean reauthenticate(Principal user) {
		// The freshly fetched user is only tested for null and then dropped, so the roles held by
		// the given principal are not refreshed.
		return user instanceof User && user(user.getName()) != null;
	}

	public boolean isUserInRole(Principal user, String role) {
		// Only principals made by this realm carry roles; any other Principal is in no role.
		return user instanceof User && ((User) user).roles.contains(role);
	}

	public void disassociate(Principal user) {
	}

	public Principal pushRole(Principal user, String role) {
		return user;
	}

	public Principal popRole(Principal user) {
		return user;
	}

	public void logout(Principal user) {
	}
}
