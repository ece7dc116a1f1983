package com.ibm.team.process.internal.common.rest;

import java.util.List;

import com.ibm.team.repository.common.model.impl.ModelObjectImpl;

import org.eclipse.emf.ecore.EClass;

/**
 * A REST transfer object of the process web UI; each value is one feature of its EClass in
 * RestPackage.
 */
public class ProcessAreaDTO extends ModelObjectImpl {

	/**
	 * The EClass supplied must define itemId, name, archived, initialized and children, or those
	 * accessors cannot resolve their feature.
	 */
	protected ProcessAreaDTO(EClass eClass) {
		super(eClass);
	}

	public String getItemId() {
		return (String) eGet(eClass().getEStructuralFeature("itemId")); //$NON-NLS-1$
	}

	public void setItemId(String value) {
		eSet(eClass().getEStructuralFeature("itemId"), value); //$NON-NLS-1$
	}

	public String getName() {
		return (String) eGet(eClass().getEStructuralFeature("name")); //$NON-NLS-1$
	}

	public void setName(String value) {
		eSet(eClass().getEStructuralFeature("name"), value); //$NON-NLS-1$
	}

	public boolean isArchived() {
		return ((Boolean) eGet(eClass().getEStructuralFeature("archived"))).booleanValue(); //$NON-NLS-1$
	}

	public void setArchived(boolean value) {
		eSet(eClass().getEStructuralFeature("archived"), Boolean.valueOf(value)); //$NON-NLS-1$
	}

	/**
	 * Unboxing throws NullPointerException if the feature yields null instead of a Boolean.
	 */
	public boolean isInitialized() {
		return ((Boolean) eGet(eClass().getEStructuralFeature("initialized"))).booleanValue(); //$NON-NLS-1$
	}

	public void setInitialized(boolean value) {
		eSet(eClass().getEStructuralFeature("initialized"), Boolean.valueOf(value)); //$NON-NLS-1$
	}

	/**
	 * Raw List with only a getter, so callers change it in place and cast each element they read.
	 */
	public List getChildren() {
		return (List) eGet(eClass().getEStructuralFeature("children")); //$NON-NLS-1$
	}

}
