package com.ibm.team.repository.common.model;

import org.eclipse.emf.ecore.EObject;

/**
 * Whether this server serves floating licences, uses a floating-licence server, and how that goes.
 */
public interface FloatingSetupStatusDTO extends EObject {

	/**
	 * isServer and isClient are separate flags. The model does not make either one exclude the
	 * other.
	 */
	boolean isServer();

	void setServer(boolean value);

	boolean isClient();

	void setClient(boolean value);

	String getServerURL();

	void setServerURL(String value);

	String getConnectionError();

	void setConnectionError(String value);
}
