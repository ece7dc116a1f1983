/*
 * Writes true as the single byte 1 and false as 0; reading treats any nonzero first byte as true
 * and ignores the rest.
 */
package com.ibm.team.jfs.app.distributed;

/**
 * Shares boolean values as one byte.
 */
public class BooleanValueSerializer implements IDistributedMap.Serializer<Boolean, byte[]> {

	public byte[] serialize(Boolean value) {
		return new byte[] { (byte) (value.booleanValue() ? 1 : 0) };
	}

	public Boolean deserialize(byte[] serialized) {
		return Boolean.valueOf(serialized[0] != 0);
	}
}
