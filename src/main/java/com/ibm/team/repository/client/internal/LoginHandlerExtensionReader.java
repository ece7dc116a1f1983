package com.ibm.team.repository.client.internal;

/**
 * Reads the login handlers that plugin.xml declares under {@value #EXTENSION_POINT}.
 */
public final class LoginHandlerExtensionReader extends ExtensionPointReader {

	/**
	 * The one reader of login handlers. It is empty until start and again after stop.
	 */
	public static final LoginHandlerExtensionReader INSTANCE = new LoginHandlerExtensionReader();

	public static final String EXTENSION_POINT = "com.ibm.team.repository.client.loginHandler"; //$NON-NLS-1$

	private LoginHandlerExtensionReader() {
		super(EXTENSION_POINT);
	}
}
