package com.ibm.team.repository.common.serialize;

/**
 * Writes a value of one primitive type as a string.
 */
public interface IPrimitiveHandler {

	/**
	 * The text must read back through stringToObject to an equal value.
	 */
	String objectToString(Object value) throws SerializeException;

	/**
	 * @return the value the text stands for, as {@link #objectToString(Object)} writes it
	 */
	Object stringToObject(String value) throws SerializeException;
}
