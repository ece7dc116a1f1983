package com.ibm.team.lpa.app.internal.nls;

import com.ibm.team.repository.common.util.NLS;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

/**
 * Client messages come in the locale the caller asks for; server messages come through NLS.
 */
public class Messages {

	private static final String BUNDLE_NAME = "com.ibm.team.lpa.app.internal.nls.messages"; //$NON-NLS-1$

	private Messages() {
	}

	/**
	 * Returns a message in the locale of the request (its Accept-Language), or the key between
	 * exclamation marks if the bundle does not hold it.
	 */
	public static String getClientString(String key, HttpServletRequest request) {
		try {
			// With no Accept-Language header, the servlet container gives the server's default
			// locale.
			return ResourceBundle.getBundle(BUNDLE_NAME, request.getLocale()).getString(key);
		} catch (MissingResourceException e) {
			// A missing bundle also raises MissingResourceException and gets the same fallback;
			// key "A.B" yields "!A.B!".
			return '!' + key + '!';
		}
	}

	/**
	 * Returns a message in the locale, or the key between exclamation marks if the bundle does
	 * not hold it.
	 */
	public static String getClientString(String key, Locale locale) {
		try {
			return ResourceBundle.getBundle(BUNDLE_NAME, locale).getString(key);
		} catch (MissingResourceException e) {
			return '!' + key + '!';
		}
	}

	public static String getServerString(String key) {
		return NLS.getString(BUNDLE_NAME, key);
	}
}
