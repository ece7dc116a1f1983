package com.ibm.team.repository.common.model.impl;

import com.ibm.team.repository.common.model.FloatingLicensePolicy;

import org.eclipse.emf.ecore.EClass;

/**
 * A state of a FloatingLicensePolicy; its values are the features of its class, by name.
 */
public class FloatingLicensePolicyImpl extends SimpleItemImpl implements FloatingLicensePolicy {

	public FloatingLicensePolicyImpl(EClass eClass) {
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

	public String getPolicyId() {
		return (String) get("policyId"); //$NON-NLS-1$
	}

	public void setPolicyId(String value) {
		set("policyId", value); //$NON-NLS-1$
	}

	public long getActiveLeases() {
		// The count is a Long in the model. Reading it throws NullPointerException when the
		// feature holds null.
		return ((Long) get("activeLeases")).longValue(); //$NON-NLS-1$
	}

	public void setActiveLeases(long value) {
		set("activeLeases", Long.valueOf(value)); //$NON-NLS-1$
	}
}
