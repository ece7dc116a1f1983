/*
 * Turns UUID values into the UTF-8 bytes of their text and back, so a distributed map can hold
 * them; deserialize reverses serialize.
 */
package com.ibm.team.repository.service.internal.util;

import com.ibm.team.jfs.app.distributed.IDistributedMap;
import com.ibm.team.repository.common.UUID;

import java.nio.charset.StandardCharsets;

/**
 * Shares UUID values as their text.
 */
public class UUIDValueSerializer implements IDistributedMap.Serializer<UUID, byte[]> {

	public byte[] serialize(UUID value) {
		// A null value is not accepted, since its text is read directly.
		return value.getUuidValue().getBytes(StandardCharsets.UTF_8);
	}

	public UUID deserialize(byte[] serialized) {
		return UUID.valueOf(new String(serialized, StandardCharsets.UTF_8));
	}
}
