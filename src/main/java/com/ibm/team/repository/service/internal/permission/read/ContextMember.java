package com.ibm.team.repository.service.internal.permission.read;

import com.ibm.team.repository.common.UUID;

/**
 * A member of a read-access context: a contributor, or another context whose members are then
 * members too.
 */
public final class ContextMember {

	private final UUID id;
	private final boolean context;

	/**
	 * @param id the id of the contributor or of the context
	 * @param context whether the member is a context
	 */
	public ContextMember(UUID id, boolean context) {
		this.id = id;
		this.context = context;
	}

	public UUID getId() {
		return id;
	}

	public boolean isContext() {
		return context;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof ContextMember)) {
			return false;
		}
		ContextMember other = (ContextMember) obj;
		// Kind and id must both match. A contributor and a context with the same id are different
		// members.
		return other.context == context && other.id.equals(id);
	}

	@Override
	public int hashCode() {
		// Only the id is hashed, which stays consistent with equals because equal members share an
		// id.
		return id.hashCode();
	}

	@Override
	public String toString() {
		return (context ? "context " : "contributor ") + id; //$NON-NLS-1$ //$NON-NLS-2$
	}
}
