package com.ibm.team.repository.client.internal;

/**
 * Reads the factories of client libraries that plugin.xml declares under {@value #EXTENSION_POINT}.
 */
public final class ClientLibraryFactoryRegistry extends ExtensionPointReader {

	/**
	 * The one reader of this point, despite the name. It holds elements only between start and
	 * stop.
	 */
	public static final ClientLibraryFactoryRegistry INSTANCE = new ClientLibraryFactoryRegistry();

	public static final String EXTENSION_POINT = "com.ibm.team.repository.client.clientLibraryFactory"; //$NON-NLS-1$

	private ClientLibraryFactoryRegistry() {
		super(EXTENSION_POINT);
	}
}
