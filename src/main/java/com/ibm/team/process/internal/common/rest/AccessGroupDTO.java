/*
 * Holds an access group for transfer as a dynamic EMF object. Every accessor looks its feature up
 * by name on the instance's EClass and reads or writes it with eGet or eSet, so no Java fields
 * hold the values. The EClass given to the protected constructor must declare each feature name
 * used here, with matching value types, or the lookups and casts fail.
 */
package com.ibm.team.process.internal.common.rest;

import java.util.List;

import com.ibm.team.repository.common.model.impl.ModelObjectImpl;

import org.eclipse.emf.ecore.EClass;

/**
 * A REST transfer object of the process web UI; each value is one feature of its EClass in
 * RestPackage.
 */
public class AccessGroupDTO extends ModelObjectImpl {

	protected AccessGroupDTO(EClass eClass) {
		super(eClass);
	}

	public String getItemId() {
		return (String) eGet(eClass().getEStructuralFeature("itemId")); //$NON-NLS-1$
	}

	public void setItemId(String value) {
		eSet(eClass().getEStructuralFeature("itemId"), value); //$NON-NLS-1$
	}

	public String getStateId() {
		return (String) eGet(eClass().getEStructuralFeature("stateId")); //$NON-NLS-1$
	}

	public void setStateId(String value) {
		eSet(eClass().getEStructuralFeature("stateId"), value); //$NON-NLS-1$
	}

	public String getContextId() {
		return (String) eGet(eClass().getEStructuralFeature("contextId")); //$NON-NLS-1$
	}

	public void setContextId(String value) {
		eSet(eClass().getEStructuralFeature("contextId"), value); //$NON-NLS-1$
	}

	public String getName() {
		return (String) eGet(eClass().getEStructuralFeature("name")); //$NON-NLS-1$
	}

	public void setName(String value) {
		eSet(eClass().getEStructuralFeature("name"), value); //$NON-NLS-1$
	}

	public List getMembers() {
		// No setter: the members list is reached only through this getter, as a raw List.
		return (List) eGet(eClass().getEStructuralFeature("members")); //$NON-NLS-1$
	}


	public String getDescription() {
		return (String) eGet(eClass().getEStructuralFeature("description")); //$NON-NLS-1$
	}

	public void setDescription(String value) {
		eSet(eClass().getEStructuralFeature("description"), value); //$NON-NLS-1$
	}

	public boolean isArchived() {
		// An unset or null value reads as false, since only Boolean.TRUE matches.
		return Boolean.TRUE.equals(eGet(eClass().getEStructuralFeature("archived"))); //$NON-NLS-1$
	}

	public void setArchived(boolean value) {
		// Stored boxed, so that isArchived can later compare it with Boolean.TRUE.
		eSet(eClass().getEStructuralFeature("archived"), Boolean.valueOf(value)); //$NON-NLS-1$
	}

	public boolean isPrivateGroup() {
		// Same null-tolerant read as isArchived.
		return Boolean.TRUE.equals(eGet(eClass().getEStructuralFeature("privateGroup"))); //$NON-NLS-1$
	}

	public void setPrivateGroup(boolean value) {
		eSet(eClass().getEStructuralFeature("privateGroup"), Boolean.valueOf(value)); //$NON-NLS-1$
	}
}
