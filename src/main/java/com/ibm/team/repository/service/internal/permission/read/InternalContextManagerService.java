/*
 * Keeps read contexts in memory only, in three concurrent maps. One maps URI to context id, one
 * maps context id to its public flag, and one maps a contributor's item id to the ids of the
 * contexts the contributor was added to. Unknown URIs resolve to null.
 */
package com.ibm.team.repository.service.internal.permission.read;

import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.AbstractService;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The read contexts of this server: the contexts process areas register under their URIs, whether
 * each is public, and the contributors added to each. Callers resolve user contexts ("/users/…")
 * themselves.
 */
public class InternalContextManagerService extends AbstractService implements IInternalContextManagerService {

	private final Map<String, UUID> fContextsByURI = new ConcurrentHashMap<String, UUID>();
	private final Map<UUID, Boolean> fPublicContexts = new ConcurrentHashMap<UUID, Boolean>();
	private final Map<UUID, Set<UUID>> fContextsOfUsers = new ConcurrentHashMap<UUID, Set<UUID>>();

	public UUID getContextIDFor(String contextURI) {
		return fContextsByURI.get(contextURI);
	}

	public void addContextURLMapping(String contextURI, UUID contextId) {
		fContextsByURI.put(contextURI, contextId);
	}

	public void removeContextURLMapping(String contextURI) {
		fContextsByURI.remove(contextURI);
	}

	public void setPublic(UUID contextId, boolean isPublic) {
		fPublicContexts.put(contextId, Boolean.valueOf(isPublic));
	}

	public boolean isPublic(UUID contextId) {
		// A context whose flag was never set counts as not public, the same as one set to false.
		return Boolean.TRUE.equals(fPublicContexts.get(contextId));
	}

	/**
	 * Synchronized because each user's set is a plain HashSet. Without the lock, two first adds
	 * for one user could each create a set, and one added context would be lost.
	 */
	public synchronized void addUserToContext(IContributorHandle contributor, UUID contextId) {
		Set<UUID> contexts = fContextsOfUsers.get(contributor.getItemId());
		if (contexts == null) {
			contexts = new HashSet<UUID>();
			fContextsOfUsers.put(contributor.getItemId(), contexts);
		}
		contexts.add(contextId);
	}

	/**
	 * Shares the lock with addUserToContext, so reading a set never overlaps a write; a user never
	 * added gets false.
	 */
	public synchronized boolean isUserInContext(IContributorHandle contributor, UUID contextId) {
		Set<UUID> contexts = fContextsOfUsers.get(contributor.getItemId());
		return contexts != null && contexts.contains(contextId);
	}
}
