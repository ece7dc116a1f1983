/*
 * Turns UUID keys into their text form for a distributed map and parses them back.
 */
package com.ibm.team.repository.service.internal.rdb;

import com.ibm.team.jfs.app.distributed.DistributedOperationException;
import com.ibm.team.jfs.app.distributed.IDistributedMap;
import com.ibm.team.repository.common.UUID;

/**
 * Shares UUID keys as their text.
 */
public class UUIDKeySerializer implements IDistributedMap.Serializer<UUID, String> {

	public String serialize(UUID value) {
		return value.getUuidValue();
	}

	public UUID deserialize(String serialized) throws DistributedOperationException {
		try {
			return UUID.valueOf(serialized);
		} catch (IllegalArgumentException e) {
			// Malformed text makes UUID.valueOf throw IllegalArgumentException, which is rethrown
			// as DistributedOperationException with the text in the message.
			throw new DistributedOperationException("Not an id: " + serialized, e); //$NON-NLS-1$
		}
	}
}
