/*
 * Stores a status code and message on an EMF model object. Each value is written reflectively
 * through the structural feature of the same name on the object's EClass.
 */
package com.ibm.team.repository.service.internal.dto.impl;

import com.ibm.team.repository.service.internal.dto.StatusCode;

import com.ibm.team.repository.common.model.impl.ModelObjectImpl;
import com.ibm.team.repository.service.internal.dto.StatusDTO;

import org.eclipse.emf.ecore.EClass;

/**
 * A status; its values live in EMF's reflective store.
 */
public class StatusDTOImpl extends ModelObjectImpl implements StatusDTO {

	public StatusDTOImpl(EClass eClass) {
		super(eClass);
	}

	/**
	 * The feature is looked up by name on every call, so the names the setters pass must match
	 * features of the EClass given to the constructor.
	 */
	private void set(String name, Object value) {
		eSet(eClass().getEStructuralFeature(name), value);
	}

	public void setCode(StatusCode code) {
		set("code", code); //$NON-NLS-1$
	}

	public void setMessage(String message) {
		set("message", message); //$NON-NLS-1$
	}
}
