/*
 * A contributor whose values live in EMF's reflective store. Every setter looks up a feature by
 * name on its EClass and stores the value there. The boolean flags are boxed to match the nullable
 * type DtoPackage gives them.
 */
package com.ibm.team.repository.service.internal.dto.impl;

import java.util.List;

import com.ibm.team.repository.common.model.impl.ModelObjectImpl;
import com.ibm.team.repository.service.internal.dto.ContributorDTO;

import org.eclipse.emf.ecore.EClass;

/**
 * A contributor as the user administration shows it; its values live in EMF's reflective store.
 */
public class ContributorDTOImpl extends ModelObjectImpl implements ContributorDTO {

	public ContributorDTOImpl(EClass eClass) {
		super(eClass);
	}

	/**
	 * The name must match a feature that DtoPackage created on the ContributorDTO class. The
	 * feature is looked up again on every call.
	 */
	private void set(String name, Object value) {
		eSet(eClass().getEStructuralFeature(name), value);
	}

	@SuppressWarnings("unchecked")
	private <T> List<T> list(String name) {
		// For a many-valued feature, eGet returns EMF's live list, so callers change the object by
		// adding to the list.
		return (List<T>) eGet(eClass().getEStructuralFeature(name));
	}

	public void setName(String name) {
		set("name", name); //$NON-NLS-1$
	}

	public void setEmailAddress(String emailAddress) {
		set("emailAddress", emailAddress); //$NON-NLS-1$
	}

	public void setUserId(String userId) {
		set("userId", userId); //$NON-NLS-1$
	}

	public void setItemId(String itemId) {
		set("itemId", itemId); //$NON-NLS-1$
	}

	public void setStateId(String stateId) {
		set("stateId", stateId); //$NON-NLS-1$
	}

	/**
	 * Boxing matches the nullable boolean type, which is set even when the value is false.
	 */
	public void setArchived(boolean archived) {
		set("archived", Boolean.valueOf(archived)); //$NON-NLS-1$
	}

	public void setPhotoExists(boolean photoExists) {
		set("photoExists", Boolean.valueOf(photoExists)); //$NON-NLS-1$
	}

	public void setPhotoPath(String photoPath) {
		set("photoPath", photoPath); //$NON-NLS-1$
	}

	/**
	 * Roles is a many-valued string attribute that allows duplicates, so the same role name can
	 * appear twice.
	 */
	public List<String> getRoles() {
		return list("roles"); //$NON-NLS-1$
	}
}
