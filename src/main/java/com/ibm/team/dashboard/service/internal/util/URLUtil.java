package com.ibm.team.dashboard.service.internal.util;

/**
 * The URLs of the viewlets a dashboard shows, by their id.
 */
public class URLUtil {

	private URLUtil() {
	}

	/**
	 * @param legacy whether the viewlet is defined at the service path of older dashboards
	 *            rather than in the gadget catalog
	 */
	public static String getViewletDefinitionURL(String viewletId, String frontsideUrl, boolean legacy) {
		return legacy ? frontsideUrl + "/service/com.ibm.team.dashboard.viewlets/" + viewletId //$NON-NLS-1$
				: frontsideUrl + "/gadgets/catalog#" + viewletId; //$NON-NLS-1$
	}

	public static String getViewletIconURL(String viewletId, String frontsideUrl) {
		return frontsideUrl + "/gadgets/catalog/icons/" + viewletId + ".gif"; //$NON-NLS-1$ //$NON-NLS-2$
	}
}
