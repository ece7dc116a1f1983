package com.ibm.team.repository.client.internal;

/**
 * Reads the providers of login information that plugin.xml declares under {@value #EXTENSION_POINT}.
 */
public final class LoginInfoExtensionReader extends ExtensionPointReader {

	/**
	 * The one reader of login information providers. It is empty until start and again after stop.
	 */
	public static final LoginInfoExtensionReader INSTANCE = new LoginInfoExtensionReader();

	public static final String EXTENSION_POINT = "com.ibm.team.repository.client.loginInfo"; //$NON-NLS-1$

	private LoginInfoExtensionReader() {
		super(EXTENSION_POINT);
	}
}
