package com.ibm.team.jfs.app.distributed;

/**
 * Shares string keys as they are.
 */
public class StringKeySerializer implements IDistributedMap.Serializer<String, String> {

	public String serialize(String value) {
		// A key is its own shared form, and null passes through as null.
		return value;
	}

	public String deserialize(String serialized) {
		return serialized;
	}
}
