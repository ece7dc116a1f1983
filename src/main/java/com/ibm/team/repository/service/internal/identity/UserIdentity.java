/*
 * Pairs a user id with a private copy of the user's role names and can be serialized. Two
 * identities are equal only when both the ids and the role sets match.
 */
package com.ibm.team.repository.service.internal.identity;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * A user and the roles the user had when the identity was taken.
 */
public class UserIdentity implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String userId;
	private final Set<String> roles;

	public UserIdentity(String userId, Set<String> roles) {
		this.userId = userId;
		// A null set becomes an empty set; otherwise the roles are copied, so later changes to the
		// caller's set do not alter this identity.
		this.roles = roles == null ? Collections.<String> emptySet() : new HashSet<String>(roles);
	}

	public String getUserId() {
		return userId;
	}

	public boolean isUserInRole(String role) {
		return roles.contains(role);
	}

	public Set<String> getRoles() {
		return Collections.unmodifiableSet(roles);
	}

	@Override
	public boolean equals(Object obj) {
		// String.valueOf turns a null id into "null", so two null ids compare equal, and so do a
		// null id and the literal id "null".
		return obj instanceof UserIdentity && String.valueOf(userId).equals(String.valueOf(((UserIdentity) obj).userId))
				&& roles.equals(((UserIdentity) obj).roles);
	}

	@Override
	public int hashCode() {
		return String.valueOf(userId).hashCode() ^ roles.hashCode();
	}

	@Override
	public String toString() {
		return userId + " " + roles; //$NON-NLS-1$
	}
}
