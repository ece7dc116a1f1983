/*
 * Writes the int as four big-endian bytes, for example 258 as 0, 0, 1, 2, and reads the first four
 * bytes back the same way.
 */
package com.ibm.team.jfs.app.distributed;

import java.nio.ByteBuffer;

/**
 * Shares integer values as their four bytes.
 */
public class IntegerValueSerializer implements IDistributedMap.Serializer<Integer, byte[]> {

	public byte[] serialize(Integer value) {
		return ByteBuffer.allocate(4).putInt(value.intValue()).array();
	}

	public Integer deserialize(byte[] serialized) {
		return Integer.valueOf(ByteBuffer.wrap(serialized).getInt());
	}
}
