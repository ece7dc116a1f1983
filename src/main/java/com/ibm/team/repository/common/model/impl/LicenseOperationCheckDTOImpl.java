package com.ibm.team.repository.common.model.impl;

import com.ibm.team.repository.common.model.LicenseOperationCheckDTO;

import org.eclipse.emf.ecore.EClass;

/**
 * Whether the licences allow an operation. Its values are the features of its class, by name.
 */
public class LicenseOperationCheckDTOImpl extends ModelObjectImpl implements LicenseOperationCheckDTO {

	public LicenseOperationCheckDTOImpl(EClass eClass) {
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

	public String getOperationId() {
		return (String) get("operationId"); //$NON-NLS-1$
	}

	public void setOperationId(String value) {
		set("operationId", value); //$NON-NLS-1$
	}

	/**
	 * Unboxing throws NullPointerException if "allowed" yields null, so the feature must always
	 * hold a value.
	 */
	public boolean isAllowed() {
		return ((Boolean) get("allowed")).booleanValue(); //$NON-NLS-1$
	}

	public void setAllowed(boolean value) {
		set("allowed", Boolean.valueOf(value)); //$NON-NLS-1$
	}
}
