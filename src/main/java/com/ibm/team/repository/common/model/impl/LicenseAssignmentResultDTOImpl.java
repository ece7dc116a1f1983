package com.ibm.team.repository.common.model.impl;

import com.ibm.team.repository.common.model.LicenseAssignmentResultDTO;

import org.eclipse.emf.ecore.EClass;

/**
 * The outcome of a licence assignment. Its values are the features of its class, by name.
 */
public class LicenseAssignmentResultDTOImpl extends ModelObjectImpl implements LicenseAssignmentResultDTO {

	public LicenseAssignmentResultDTOImpl(EClass eClass) {
		super(eClass);
	}

	private Object get(String name) {
		return eGet(eClass().getEStructuralFeature(name));
	}

	private void set(String name, Object value) {
		eSet(eClass().getEStructuralFeature(name), value);
	}

	/**
	 * Unboxing throws NullPointerException if the status feature yields null, so the feature must
	 * always hold a value.
	 */
	public int getStatus() {
		return ((Integer) get("status")).intValue(); //$NON-NLS-1$
	}

	public void setStatus(int value) {
		set("status", Integer.valueOf(value)); //$NON-NLS-1$
	}

	public String getMessage() {
		return (String) get("message"); //$NON-NLS-1$
	}

	public void setMessage(String value) {
		set("message", value); //$NON-NLS-1$
	}

	/**
	 * Any status other than the interface's OK constant counts as not OK.
	 */
	public boolean isOK() {
		return getStatus() == OK;
	}
}
