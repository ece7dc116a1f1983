/*
 * Looks up the package's localized strings, loading the bundle once when the class initializes.
 */
package com.ibm.team.fulltext.service.internal;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The messages of the package, from messages.properties beside it.
 */
public class Messages {

	private static final String BUNDLE_NAME = "com.ibm.team.fulltext.service.internal.messages"; //$NON-NLS-1$

	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

	private Messages() {
	}

	public static String getString(String key) {
		try {
			return RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			// A missing key gives the key between exclamation marks, e.g. "title" gives "!title!",
			// instead of an exception.
			return new StringBuilder(String.valueOf('!')).append(key).append('!').toString();
		}
	}

}
