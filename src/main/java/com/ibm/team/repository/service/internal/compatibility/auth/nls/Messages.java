package com.ibm.team.repository.service.internal.compatibility.auth.nls;

import com.ibm.team.repository.service.internal.TeamServiceContext;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

public class Messages {

	private static final String BUNDLE_NAME = "com.ibm.team.repository.service.internal.compatibility.auth.nls.messages"; //$NON-NLS-1$

	private Messages() {
	}

	/**
	 * Returns a message in the locale of the request the thread serves (its Accept-Language), or
	 * the key between exclamation marks if the bundle does not hold it.
	 */
	public static String getClientString(String key) {
		TeamServiceContext context = TeamServiceContext.getCurrent();
		// With no current service context, or no request in it, the server's default locale is
		// used.
		HttpServletRequest request = context == null ? null : context.getHttpServletRequest();
		try {
			return ResourceBundle.getBundle(BUNDLE_NAME, request == null ? Locale.getDefault() : request.getLocale()).getString(key);
		} catch (MissingResourceException e) {
			// For example, a missing key "title" gives "!title!".
			return '!' + key + '!';
		}
	}
}
