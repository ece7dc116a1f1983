package com.ibm.team.repository.common.tests.utils;

import junit.framework.Assert;

/**
 * Assertions on the exceptions tests expect.
 */
public class AssertExceptionUtil {

	private AssertExceptionUtil() {
	}

	/**
	 * Fails unless the message of the exception, or of one of its causes, holds the text.
	 */
	public static void assertExceptionMessageContains(Throwable exception, String text) {
		// The exception itself is checked first. A null exception fails at once.
		for (Throwable t = exception; t != null; t = t.getCause()) {
			// Exceptions without a message are passed over, not failed.
			if (t.getMessage() != null && t.getMessage().contains(text)) {
				return;
			}
		}
		Assert.fail("No message of " + exception + " or its causes holds \"" + text + "\""); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
