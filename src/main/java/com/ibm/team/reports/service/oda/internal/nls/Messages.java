package com.ibm.team.reports.service.oda.internal.nls;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The messages of the reports' data sources, from messages.properties beside this class.
 */
public class Messages {

	/**
	 * Loaded on first use of the class; a missing bundle then fails the class's initialization.
	 */
	private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("com.ibm.team.reports.service.oda.internal.nls.messages"); //$NON-NLS-1$

	private Messages() {
	}

	/**
	 * The message of the key, or !key! when there is none.
	 */
	public static String getString(String key) {
		try {
			return BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			// A char added to a String makes a String, so key title gives "!title!".
			return '!' + key + '!';
		}
	}
}
