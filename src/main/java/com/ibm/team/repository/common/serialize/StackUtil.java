package com.ibm.team.repository.common.serialize;

import com.ibm.team.repository.service.internal.property.RepositoryServiceProperties;

/**
 * Whether error responses leave out stack traces.
 */
public class StackUtil {

	/**
	 * A server property; when it is true, stack traces are sent to clients.
	 */
	private static final String SERIALIZE_STACK_TRACES = "com.ibm.team.repository.serializeStackTraces"; //$NON-NLS-1$

	private StackUtil() {
	}

	/**
	 * True unless the server is set to send stack traces to clients.
	 */
	public static boolean shouldAvoidSerializingExceptions() {
		return !RepositoryServiceProperties.INSTANCE.getBooleanProperty(SERIALIZE_STACK_TRACES);
	}
}
