package com.ibm.rational.datacollection.etl.utils;

/**
 * Texts of errors.
 */
public class ExceptionUtil {

	private ExceptionUtil() {
	}

	/**
	 * The message of the error's deepest cause that has one, else the error's name.
	 */
	public static String getExceptionMessageFromThrowable(Throwable throwable) {
		String result = null;
		// Deeper messages overwrite shallower ones. A cause that is its own cause ends the walk
		// instead of looping forever.
		for (Throwable t = throwable; t != null; t = t.getCause() == t ? null : t.getCause()) {
			if (t.getMessage() != null) {
				result = t.getMessage();
			}
		}
		// A null error gives null.
		return result != null || throwable == null ? result : throwable.getClass().getName();
	}
}
