package com.ibm.team.repository.common.model.impl;

import com.ibm.team.repository.common.model.ExternalLicenseCheckout;

import java.sql.Timestamp;

import org.eclipse.emf.ecore.EClass;

/**
 * A licence checked out from the external provider for a lease. Its values are the features of its class, by name.
 */
public class ExternalLicenseCheckoutImpl extends ModelObjectImpl implements ExternalLicenseCheckout {

	public ExternalLicenseCheckoutImpl(EClass eClass) {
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

	public String getData() {
		// The checkout data is kept as a plain string. Nothing here reads or checks its content.
		return (String) get("data"); //$NON-NLS-1$
	}

	public void setData(String value) {
		set("data", value); //$NON-NLS-1$
	}

	public String getProvider() {
		return (String) get("provider"); //$NON-NLS-1$
	}

	public void setProvider(String value) {
		set("provider", value); //$NON-NLS-1$
	}

	public Timestamp getExpirationDate() {
		// The expiry of this checkout, kept apart from the expiration date of the lease that holds
		// it.
		return (Timestamp) get("expirationDate"); //$NON-NLS-1$
	}

	public void setExpirationDate(Timestamp value) {
		set("expirationDate", value); //$NON-NLS-1$
	}
}
