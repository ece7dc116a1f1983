package com.ibm.team.lpa.common.util;

import java.util.Enumeration;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

/**
 * The locales of the client, from its request.
 */
public final class ClientMessages {

	private ClientMessages() {
	}

	/**
	 * The locales the request accepts (Accept-Language), preferred first.
	 */
	@SuppressWarnings("unchecked")
	public static Enumeration<Locale> getLocales(HttpServletRequest request) {
		// The servlet API gives the server's default locale when the request has no
		// Accept-Language. The cast is unchecked because the API returns a raw Enumeration.
		return request.getLocales();
	}
}
