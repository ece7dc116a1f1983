package com.ibm.team.repository.common.model.impl;

import com.ibm.team.repository.common.model.LicensePurchase;
import com.ibm.team.repository.common.model.LicenseType;

import java.util.List;

import org.eclipse.emf.ecore.EClass;

/**
 * A state of a LicenseType; its values are the features of its class, by name.
 */
public class LicenseTypeImpl extends SimpleItemImpl implements LicenseType {

	public LicenseTypeImpl(EClass eClass) {
		super(eClass);
	}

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
	 * Unboxing throws NullPointerException if "used" yields null, so the feature must always hold
	 * a value.
	 */
	public int getUsed() {
		return ((Integer) get("used")).intValue(); //$NON-NLS-1$
	}

	public void setUsed(int value) {
		set("used", Integer.valueOf(value)); //$NON-NLS-1$
	}

	/**
	 * There is no setter: callers change purchases through this list while the object is mutable;
	 * once immutable, each call returns a new unmodifiable copy.
	 */
	public List getPurchases() {
		return (List) get("purchases"); //$NON-NLS-1$
	}
}
