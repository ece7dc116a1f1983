package com.ibm.team.repository.common.model.impl;

import com.ibm.team.repository.common.model.ServerLicenseTypeDTO;

import java.util.Date;

import org.eclipse.emf.ecore.EClass;

/**
 * The server licence as the licence service shows it. Its values are the features of its class, by name.
 */
public class ServerLicenseTypeDTOImpl extends ModelObjectImpl implements ServerLicenseTypeDTO {

	public ServerLicenseTypeDTOImpl(EClass eClass) {
		super(eClass);
	}

	/**
	 * The name must match a feature of this object's EClass exactly, since the feature is looked
	 * up by name on every call.
	 */
	private Object get(String name) {
		return eGet(eClass().getEStructuralFeature(name));
	}

	private void set(String name, Object value) {
		eSet(eClass().getEStructuralFeature(name), value);
	}

	public String getId() {
		return (String) get("id"); //$NON-NLS-1$
	}

	public void setId(String value) {
		set("id", value); //$NON-NLS-1$
	}

	public String getName() {
		return (String) get("name"); //$NON-NLS-1$
	}

	public void setName(String value) {
		set("name", value); //$NON-NLS-1$
	}

	/**
	 * Unboxing throws a NullPointerException if the feature holds null rather than a number.
	 */
	public int getMaxContributors() {
		return ((Integer) get("maxContributors")).intValue(); //$NON-NLS-1$
	}

	public void setMaxContributors(int value) {
		set("maxContributors", Integer.valueOf(value)); //$NON-NLS-1$
	}

	public int getUsedContributors() {
		return ((Integer) get("usedContributors")).intValue(); //$NON-NLS-1$
	}

	public void setUsedContributors(int value) {
		set("usedContributors", Integer.valueOf(value)); //$NON-NLS-1$
	}

	public Date getExpirationTime() {
		return (Date) get("expirationTime"); //$NON-NLS-1$
	}

	public void setExpirationTime(Date value) {
		set("expirationTime", value); //$NON-NLS-1$
	}
}
