// Stand-in for the com.ibm.juno REST framework (not served): the error of a serializer.
package com.ibm.juno.core.serializer;

/**
 * A value could not be serialized.
 */
public class SerializeException extends Exception {

	private static final long serialVersionUID = 1L;

	public SerializeException(String message) {
		super(message);
	}

	public SerializeException(Throwable cause) {
		super(cause);
	}
}
