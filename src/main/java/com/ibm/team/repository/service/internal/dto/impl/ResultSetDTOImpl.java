/*
 * A page of query results held in EMF's reflective store. The total count is stored as a single
 * value, and the page's elements sit in a live many-valued list.
 */
package com.ibm.team.repository.service.internal.dto.impl;

import java.util.List;

import com.ibm.team.repository.common.model.impl.ModelObjectImpl;
import com.ibm.team.repository.service.internal.dto.ResultSetDTO;

import org.eclipse.emf.ecore.EClass;

/**
 * A page of results; its values live in EMF's reflective store.
 */
public class ResultSetDTOImpl extends ModelObjectImpl implements ResultSetDTO {

	public ResultSetDTOImpl(EClass eClass) {
		super(eClass);
	}

	private void set(String name, Object value) {
		eSet(eClass().getEStructuralFeature(name), value);
	}

	@SuppressWarnings("unchecked")
	private <T> List<T> list(String name) {
		return (List<T>) eGet(eClass().getEStructuralFeature(name));
	}

	/**
	 * Boxing matches the nullable integer type of the count feature, so 0 is stored as a set
	 * value.
	 */
	public void setCount(int count) {
		set("count", Integer.valueOf(count)); //$NON-NLS-1$
	}

	/**
	 * Elements is a reference typed EObject, and EMF's live list is returned, so callers fill the
	 * page by adding to it.
	 */
	public List<Object> getElements() {
		return list("elements"); //$NON-NLS-1$
	}
}
