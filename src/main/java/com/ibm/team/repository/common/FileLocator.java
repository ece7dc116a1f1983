package com.ibm.team.repository.common;

import java.net.URL;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;

/**
 * Finds files in the server's bundles by the bundle's symbolic name.
 */
public class FileLocator {

	/**
	 * @return the URL of the file at the path in the named bundle, or null if the bundle or file is missing
	 */
	public static URL find(String bundleSymbolicName, IPath path) {
		Bundle bundle = Platform.getBundle(bundleSymbolicName);
		// A bundle that is not installed gives null, as a missing file does; neither throws.
		return bundle == null ? null : org.eclipse.core.runtime.FileLocator.find(bundle, path, null);
	}
}
