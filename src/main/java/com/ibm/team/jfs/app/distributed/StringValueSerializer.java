/*
 * Encodes and decodes with UTF-8 regardless of the platform's default charset, so "é" always
 * becomes the same two bytes on every server.
 */
package com.ibm.team.jfs.app.distributed;

import java.nio.charset.StandardCharsets;

/**
 * Shares string values as their UTF-8 bytes.
 */
public class StringValueSerializer implements IDistributedMap.Serializer<String, byte[]> {

	public byte[] serialize(String value) {
		return value.getBytes(StandardCharsets.UTF_8);
	}

	public String deserialize(byte[] serialized) {
		return new String(serialized, StandardCharsets.UTF_8);
	}
}
