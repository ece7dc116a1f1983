package com.ibm.team.repository.common.model.impl;

import com.ibm.team.repository.common.model.FloatingSetupStatusDTO;

import org.eclipse.emf.ecore.EClass;

/**
 * Whether this server serves floating licences, uses a floating-licence server, and how that goes. Its values are the features of its class, by name.
 */
public class FloatingSetupStatusDTOImpl extends ModelObjectImpl implements FloatingSetupStatusDTO {

	public FloatingSetupStatusDTOImpl(EClass eClass) {
		super(eClass);
	}

	/**
	 * Looks up the feature by name on this object's class. Every name used below must be a feature
	 * of that class.
	 */
	private Object get(String name) {
		return eGet(eClass().getEStructuralFeature(name));
	}

	private void set(String name, Object value) {
		eSet(eClass().getEStructuralFeature(name), value);
	}

	public boolean isServer() {
		// server and client are separate flags; nothing here keeps them exclusive. Both unbox, so
		// a null value throws.
		return ((Boolean) get("server")).booleanValue(); //$NON-NLS-1$
	}

	public void setServer(boolean value) {
		set("server", Boolean.valueOf(value)); //$NON-NLS-1$
	}

	public boolean isClient() {
		return ((Boolean) get("client")).booleanValue(); //$NON-NLS-1$
	}

	public void setClient(boolean value) {
		set("client", Boolean.valueOf(value)); //$NON-NLS-1$
	}

	public String getServerURL() {
		return (String) get("serverURL"); //$NON-NLS-1$
	}

	public void setServerURL(String value) {
		set("serverURL", value); //$NON-NLS-1$
	}

	public String getConnectionError() {
		// The connection error is a plain message string, stored as given.
		return (String) get("connectionError"); //$NON-NLS-1$
	}

	public void setConnectionError(String value) {
		set("connectionError", value); //$NON-NLS-1$
	}
}
