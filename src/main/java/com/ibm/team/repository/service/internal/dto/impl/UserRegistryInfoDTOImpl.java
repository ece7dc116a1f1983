/*
 * Records whether the user registry can be written and queried, and exposes its list of read-only
 * attribute names. All three are EMF structural features, looked up by name on the object's
 * EClass.
 */
package com.ibm.team.repository.service.internal.dto.impl;

import java.util.List;

import com.ibm.team.repository.common.model.impl.ModelObjectImpl;
import com.ibm.team.repository.service.internal.dto.UserRegistryInfoDTO;

import org.eclipse.emf.ecore.EClass;

/**
 * What the user registry allows; its values live in EMF's reflective store.
 */
public class UserRegistryInfoDTOImpl extends ModelObjectImpl implements UserRegistryInfoDTO {

	public UserRegistryInfoDTOImpl(EClass eClass) {
		super(eClass);
	}

	private void set(String name, Object value) {
		eSet(eClass().getEStructuralFeature(name), value);
	}

	@SuppressWarnings("unchecked")
	private <T> List<T> list(String name) {
		// The unchecked cast assumes the named feature holds a list of T. No setter exists for
		// readOnlyAttributes, so changes go through the list this returns.
		return (List<T>) eGet(eClass().getEStructuralFeature(name));
	}

	/**
	 * The boolean is boxed because eSet takes an Object.
	 */
	public void setWritable(boolean writable) {
		set("writable", Boolean.valueOf(writable)); //$NON-NLS-1$
	}

	public void setQueryable(boolean queryable) {
		set("queryable", Boolean.valueOf(queryable)); //$NON-NLS-1$
	}

	public List<String> getReadOnlyAttributes() {
		return list("readOnlyAttributes"); //$NON-NLS-1$
	}
}
