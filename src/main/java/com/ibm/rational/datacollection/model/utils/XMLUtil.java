package com.ibm.rational.datacollection.model.utils;

/**
 * XPaths and URLs of REST sources.
 */
public class XMLUtil {

	private XMLUtil() {
	}

	/**
	 * The XPath without namespace prefixes: /ns:a/ns:b becomes /a/b.
	 */
	public static String stripNS(String xPath) {
		// Prefixes inside predicates and quoted text are removed too: [a:b='c:d'] becomes [b='d'].
		return xPath == null ? null : xPath.replaceAll("[A-Za-z_][\\w.-]*:", ""); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * The URL with the path joined on: one slash between them.
	 */
	public static String getWholeURL(String url, String path) {
		if (url == null || path == null || path.length() == 0) {
			return url;
		}
		boolean slash = url.endsWith("/"); //$NON-NLS-1$
		boolean leading = path.startsWith("/"); //$NON-NLS-1$
		// Example: a/ with /b, a/ with b, and a with b all give a/b.
		if (slash && leading) {
			return url + path.substring(1);
		}
		return slash || leading ? url + path : url + '/' + path;
	}
}
