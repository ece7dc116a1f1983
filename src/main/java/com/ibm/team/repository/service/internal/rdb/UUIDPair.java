package com.ibm.team.repository.service.internal.rdb;

import com.ibm.team.repository.common.UUID;

/**
 * A cache key of two ids, such as an item id and the id of a configuration; the second may be
 * null. Pairs are ordered by their first id, then their second, null first, so the pairs with the
 * same first id are next to each other.
 */
public final class UUIDPair implements Comparable<UUIDPair> {

	private final UUID first;
	private final UUID second;

	/**
	 * @param first the first id, not null
	 * @param second the second id, or null
	 */
	public UUIDPair(UUID first, UUID second) {
		if (first == null) {
			// Rejected here, so compareTo, equals and hashCode never meet a null first.
			throw new IllegalArgumentException("The first id of a pair must not be null"); //$NON-NLS-1$
		}
		this.first = first;
		this.second = second;
	}

	public UUID getFirst() {
		return first;
	}

	public UUID getSecond() {
		return second;
	}

	public int compareTo(UUIDPair other) {
		// Ordered by the ids' text, so the order is that of the strings.
		int result = first.getUuidValue().compareTo(other.first.getUuidValue());
		if (result != 0) {
			return result;
		}
		if (second == null) {
			// A null second sorts first: (a, null) < (a, b) < (b, null).
			return other.second == null ? 0 : -1;
		}
		return other.second == null ? 1 : second.getUuidValue().compareTo(other.second.getUuidValue());
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof UUIDPair)) {
			return false;
		}
		UUIDPair other = (UUIDPair) obj;
		return first.equals(other.first) && (second == null ? other.second == null : second.equals(other.second));
	}

	@Override
	public int hashCode() {
		// Consistent with equals: a null second adds 0.
		return first.hashCode() * 31 + (second == null ? 0 : second.hashCode());
	}

	@Override
	public String toString() {
		return "(" + first + ", " + second + ')'; //$NON-NLS-1$ //$NON-NLS-2$
	}
}
