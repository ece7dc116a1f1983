/*
 * The result of a contributor save, kept in EMF's reflective store. The id is stored under its
 * named feature, and the licence assignment results are added to a live many-valued list.
 */
package com.ibm.team.repository.service.internal.dto.impl;

import com.ibm.team.repository.common.UUID;

import java.util.List;

import com.ibm.team.repository.common.model.impl.ModelObjectImpl;
import com.ibm.team.repository.service.internal.dto.CreateContributorResultDTO;

import org.eclipse.emf.ecore.EClass;

/**
 * The result of a contributor save; its values live in EMF's reflective store.
 */
public class CreateContributorResultDTOImpl extends ModelObjectImpl implements CreateContributorResultDTO {

	public CreateContributorResultDTOImpl(EClass eClass) {
		super(eClass);
	}

	private void set(String name, Object value) {
		eSet(eClass().getEStructuralFeature(name), value);
	}

	@SuppressWarnings("unchecked")
	private <T> List<T> list(String name) {
		// Returns EMF's live list for the named many-valued feature, so adding to it changes this
		// object.
		return (List<T>) eGet(eClass().getEStructuralFeature(name));
	}

	public void setContributorId(UUID contributorId) {
		set("contributorId", contributorId); //$NON-NLS-1$
	}

	/**
	 * This feature is a reference typed EObject in DtoPackage, so its elements are model objects
	 * whose proxies are not resolved.
	 */
	public List<Object> getLicenseAssignmentResults() {
		return list("licenseAssignmentResults"); //$NON-NLS-1$
	}
}
