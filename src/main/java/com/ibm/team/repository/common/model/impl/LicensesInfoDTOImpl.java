package com.ibm.team.repository.common.model.impl;

import com.ibm.team.repository.common.model.LicensesInfoDTO;
import com.ibm.team.repository.common.IServerLicenseType;

import java.util.List;

import org.eclipse.emf.ecore.EClass;

/**
 * The licences after keys were added. Its values are the features of its class, by name.
 */
public class LicensesInfoDTOImpl extends ModelObjectImpl implements LicensesInfoDTO {

	public LicensesInfoDTOImpl(EClass eClass) {
		super(eClass);
	}

	/**
	 * The name must match a feature of this object's class; a misspelt name fails only at run
	 * time.
	 */
	private Object get(String name) {
		return eGet(eClass().getEStructuralFeature(name));
	}

	private void set(String name, Object value) {
		eSet(eClass().getEStructuralFeature(name), value);
	}

	public IServerLicenseType getServerLicense() {
		return (IServerLicenseType) get("serverLicense"); //$NON-NLS-1$
	}

	public void setServerLicense(IServerLicenseType value) {
		set("serverLicense", value); //$NON-NLS-1$
	}

	/**
	 * There is no setter; once the object is immutable each call returns a new unmodifiable copy.
	 */
	public List getTypes() {
		return (List) get("types"); //$NON-NLS-1$
	}
}
