package com.ibm.team.repository.client.internal;

/**
 * Reads the handlers of untrusted server certificates that plugin.xml declares under {@value #EXTENSION_POINT}.
 */
public final class CertificateHandlerExtensionReader extends ExtensionPointReader {

	/**
	 * The one reader of this point. It holds elements only between start and stop.
	 */
	public static final CertificateHandlerExtensionReader INSTANCE = new CertificateHandlerExtensionReader();

	public static final String EXTENSION_POINT = "com.ibm.team.repository.client.certificateHandler"; //$NON-NLS-1$

	/**
	 * Private, so INSTANCE stays the only reader of this point.
	 */
	private CertificateHandlerExtensionReader() {
		super(EXTENSION_POINT);
	}
}
