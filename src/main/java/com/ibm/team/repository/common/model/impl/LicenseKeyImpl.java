package com.ibm.team.repository.common.model.impl;

import com.ibm.team.repository.common.model.LicenseKey;
import com.ibm.team.repository.common.IContent;

import org.eclipse.emf.ecore.EClass;

/**
 * A state of a LicenseKey; its values are the features of its class, by name.
 */
public class LicenseKeyImpl extends SimpleItemImpl implements LicenseKey {

	public LicenseKeyImpl(EClass eClass) {
		super(eClass);
	}

	/**
	 * Each accessor names its feature as a string, so renaming a feature in the model breaks them
	 * at run time, not compile time.
	 */
	private Object get(String name) {
		return eGet(eClass().getEStructuralFeature(name));
	}

	/**
	 * Setters throw IllegalStateException once this object is immutable, because eSet ends in
	 * ModelObjectImpl's check.
	 */
	private void set(String name, Object value) {
		eSet(eClass().getEStructuralFeature(name), value);
	}

	public String getId() {
		return (String) get("id"); //$NON-NLS-1$
	}

	public void setId(String value) {
		set("id", value); //$NON-NLS-1$
	}

	public String getType() {
		return (String) get("type"); //$NON-NLS-1$
	}

	public void setType(String value) {
		set("type", value); //$NON-NLS-1$
	}

	public IContent getContent() {
		return (IContent) get("content"); //$NON-NLS-1$
	}

	public void setContent(IContent value) {
		set("content", value); //$NON-NLS-1$
	}
}
