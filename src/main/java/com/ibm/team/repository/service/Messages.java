package com.ibm.team.repository.service;

import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.internal.TeamServiceContext;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

/**
 * The messages of a service class: the <code>messages.properties</code> of its package, with the
 * arguments bound into the patterns; the key between exclamation marks if the bundle does not hold it.
 */
public class Messages {

	private final String bundleName;

	private Messages(String bundleName) {
		this.bundleName = bundleName;
	}

	public static Messages getMessages(Class<?> clazz) {
		// For a class in package a.b this loads bundle a.b.messages, so all classes of one package
		// share one bundle.
		return new Messages(clazz.getPackage().getName() + ".messages"); //$NON-NLS-1$
	}

	/**
	 * A message in the locale of the request the thread serves (its Accept-Language).
	 */
	public String getClientString(String key, Object... args) {
		TeamServiceContext context = TeamServiceContext.getCurrent();
		HttpServletRequest request = context == null ? null : context.getHttpServletRequest();
		// Without Accept-Language, the servlet API gives the server's default locale.
		return NLS.bind(getString(request == null ? Locale.getDefault() : request.getLocale(), key), args);
	}

	public String getServerString(String key, Object... args) {
		return NLS.bind(getString(Locale.getDefault(), key), args);
	}

	private String getString(Locale locale, String key) {
		// Caught both when no bundle exists and when the bundle lacks the key; key x then shows as
		// !x!.
		try {
			return ResourceBundle.getBundle(bundleName, locale).getString(key);
		} catch (MissingResourceException e) {
			return '!' + key + '!';
		}
	}
}
