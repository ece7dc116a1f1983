package com.ibm.team.repository.common.model.impl;

import com.ibm.team.repository.common.model.TokenCheckout;

import org.eclipse.emf.ecore.EClass;

/**
 * Tokens checked out from the external provider for a lease. Its values are the features of its class, by name.
 */
public class TokenCheckoutImpl extends ExternalLicenseCheckoutImpl implements TokenCheckout {

	public TokenCheckoutImpl(EClass eClass) {
		super(eClass);
	}

	private Object get(String name) {
		return eGet(eClass().getEStructuralFeature(name));
	}

	private void set(String name, Object value) {
		eSet(eClass().getEStructuralFeature(name), value);
	}

	/**
	 * Unboxing throws a NullPointerException if the feature holds null. The count is a long,
	 * unlike the int counts of the other licence objects.
	 */
	public long getCount() {
		return ((Long) get("count")).longValue(); //$NON-NLS-1$
	}

	public void setCount(long value) {
		set("count", Long.valueOf(value)); //$NON-NLS-1$
	}
}
