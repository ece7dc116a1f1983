package com.ibm.team.repository.common.serialize;

/**
 * Writes a value of one primitive type as a string.
 */
public interface IPrimitiveHandler {

	String objectToString(Object value) throws SerializeException;
}
