package com.ibm.team.repository.service;

import com.ibm.team.repository.service.internal.TeamServiceContext;

import java.util.Collections;
import java.util.Enumeration;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

/**
 * The locales of the client a service works for: those of the request's Accept-Language, or this
 * server's when no request is served.
 */
public class ClientMessages {

	/**
	 * @return the client's locales, most preferred first; never empty
	 */
	public static Enumeration getLocales() {
		// Null when the thread serves no service call; then no request exists either.
		TeamServiceContext context = TeamServiceContext.getCurrent();
		HttpServletRequest request = context == null ? null : context.getHttpServletRequest();
		if (request != null) {
			return request.getLocales();
		}
		// The server's default locale stands in, so the enumeration always holds at least one
		// locale.
		return Collections.enumeration(Collections.singletonList(Locale.getDefault()));
	}
}
