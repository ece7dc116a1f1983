package com.ibm.rational.datacollection.etl.nls;

import com.ibm.team.repository.common.util.NLS;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The server's texts of the ETL, from the messages.properties beside this class. A key the bundle
 * does not hold is returned as it is.
 */
public class ETLMessages {

	/**
	 * The bundle name follows this class's package.
	 */
	private static final String BUNDLE = ETLMessages.class.getPackage().getName() + ".messages"; //$NON-NLS-1$

	private ETLMessages() {
	}

	public static String getServerString(String key) {
		return getServerString(key, null);
	}

	public static String getServerString(String key, Object[] arguments) {
		String text;
		try {
			// A missing bundle or key leaves the key itself as the text.
			text = ResourceBundle.getBundle(BUNDLE).getString(key);
		} catch (MissingResourceException e) {
			text = key;
		}
		// Without arguments, placeholders in the text stay as they are.
		return arguments == null ? text : NLS.bind(text, arguments);
	}
}
