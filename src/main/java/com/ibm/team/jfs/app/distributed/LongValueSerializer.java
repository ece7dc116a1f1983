/*
 * Writes the long as UTF-8 decimal text, for example -42 as the three bytes of "-42", and parses
 * it back with Long.valueOf.
 */
package com.ibm.team.jfs.app.distributed;

import java.nio.charset.StandardCharsets;

/**
 * Shares long values as their decimal text.
 */
public class LongValueSerializer implements IDistributedMap.Serializer<Long, byte[]> {

	public byte[] serialize(Long value) {
		return value.toString().getBytes(StandardCharsets.UTF_8);
	}

	public Long deserialize(byte[] serialized) {
		return Long.valueOf(new String(serialized, StandardCharsets.UTF_8));
	}
}
