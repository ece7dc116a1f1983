package com.ibm.team.repository.service.internal.rdb;

import com.ibm.team.jfs.app.distributed.DistributedOperationException;
import com.ibm.team.jfs.app.distributed.IDistributedMap;
import com.ibm.team.repository.common.UUID;

/**
 * Shares a {@link UUIDPair} as its two ids joined by a slash, the second left out when it is
 * null: "first/second" or "first/".
 */
public class UUIDPairSerializer implements IDistributedMap.Serializer<UUIDPair, String> {

	private static final char SEPARATOR = '/';

	public String serialize(UUIDPair value) {
		UUID second = value.getSecond();
		// The slash stays when the second id is null, giving "first/", so deserialize always finds
		// a separator.
		return value.getFirst().getUuidValue() + SEPARATOR + (second == null ? "" : second.getUuidValue()); //$NON-NLS-1$
	}

	public UUIDPair deserialize(String serialized) throws DistributedOperationException {
		// The first slash splits the text; everything after it is the second id.
		int separator = serialized.indexOf(SEPARATOR);
		try {
			if (separator < 0) {
				throw new IllegalArgumentException("No separator"); //$NON-NLS-1$
			}
			String second = serialized.substring(separator + 1);
			// An empty part after the slash reads back as a null second id.
			return new UUIDPair(UUID.valueOf(serialized.substring(0, separator)), second.length() == 0 ? null : UUID.valueOf(second));
		} catch (IllegalArgumentException e) {
			throw new DistributedOperationException("Not a pair of ids: " + serialized, e); //$NON-NLS-1$
		}
	}
}
