package com.ibm.team.repository.common.model.impl;

import com.ibm.team.repository.common.model.LicensePurchase;

import org.eclipse.emf.ecore.EClass;

/**
 * The count of licences bought with a key. Its values are the features of its class, by name.
 */
public class LicensePurchaseImpl extends ModelObjectImpl implements LicensePurchase {

	public LicensePurchaseImpl(EClass eClass) {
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

	public String getId() {
		return (String) get("id"); //$NON-NLS-1$
	}

	public void setId(String value) {
		set("id", value); //$NON-NLS-1$
	}

	/**
	 * Unboxing throws NullPointerException if "purchased" yields null, so the feature must always
	 * hold a value.
	 */
	public int getPurchased() {
		return ((Integer) get("purchased")).intValue(); //$NON-NLS-1$
	}

	public void setPurchased(int value) {
		set("purchased", Integer.valueOf(value)); //$NON-NLS-1$
	}
}
