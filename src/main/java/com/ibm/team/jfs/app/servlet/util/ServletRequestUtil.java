package com.ibm.team.jfs.app.servlet.util;

import javax.servlet.http.HttpServletRequest;

/**
 * Reads what a request asks for.
 */
public class ServletRequestUtil {

	private ServletRequestUtil() {
	}

	/**
	 * Whether the request's Accept header admits the media type: one of its media ranges is the
	 * type itself, its main type with "/*", or "*&#47;*".
	 * 
	 * @param defaultAccept the Accept value assumed when the request sends none; null admits any
	 *            type
	 */
	public static boolean isMimeTypeAcceptable(HttpServletRequest request, String mimeType, String defaultAccept) {
		String accept = request.getHeader("Accept"); //$NON-NLS-1$
		// A blank Accept counts as absent.
		if (accept == null || accept.trim().length() == 0) {
			accept = defaultAccept;
		}
		if (accept == null) {
			return true;
		}
		String anySubtype = mimeType.substring(0, mimeType.indexOf('/') + 1) + '*';
		for (String range : accept.split(",")) { //$NON-NLS-1$
			// Parameters, q included, are ignored: "text/html;q=0" still admits text/html.
			String type = range.split(";")[0].trim(); //$NON-NLS-1$
			if (type.equalsIgnoreCase(mimeType) || type.equalsIgnoreCase(anySubtype) || type.equals("*/*")) { //$NON-NLS-1$
				return true;
			}
		}
		return false;
	}

	/**
	 * Whether the request's Content-Type, without its parameters, is the media type.
	 *
	 * @param defaultContentType the type assumed when the request names none; null matches none
	 */
	public static boolean isMimeTypeMatchesContentType(HttpServletRequest request, String mimeType, String defaultContentType) {
		// The default applies only when no Content-Type is sent.
		String contentType = request.getContentType() != null ? request.getContentType() : defaultContentType;
		// "application/json; charset=UTF-8" matches "application/json".
		return contentType != null && contentType.split(";")[0].trim().equalsIgnoreCase(mimeType); //$NON-NLS-1$
	}
}
