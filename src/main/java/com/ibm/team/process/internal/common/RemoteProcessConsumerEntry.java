package com.ibm.team.process.internal.common;

import org.eclipse.emf.ecore.EObject;

/**
 * A project area of another server that uses this project area's process, known by the URL of
 * the cache of the process it keeps.
 */
public interface RemoteProcessConsumerEntry extends EObject {

	/**
	 * The URL of the process cache the consuming project area keeps; it identifies the entry.
	 */
	String getCacheUrl();

	void setCacheUrl(String value);
}
