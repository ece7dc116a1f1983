package com.ibm.team.process.internal.common.rest;

import java.util.List;

import com.ibm.team.repository.common.model.impl.ModelObjectImpl;

import org.eclipse.emf.ecore.EClass;

/**
 * A REST transfer object of the process web UI; each value is one feature of its EClass in
 * RestPackage.
 */
public class ExtensionDTO extends ModelObjectImpl {

	/**
	 * The EClass passed in decides which named features exist. Every accessor below finds its
	 * feature by a string, so a renamed model feature breaks only at run time.
	 */
	protected ExtensionDTO(EClass eClass) {
		super(eClass);
	}

	public String getId() {
		return (String) eGet(eClass().getEStructuralFeature("id")); //$NON-NLS-1$
	}

	public void setId(String value) {
		eSet(eClass().getEStructuralFeature("id"), value); //$NON-NLS-1$
	}

	public String getName() {
		return (String) eGet(eClass().getEStructuralFeature("name")); //$NON-NLS-1$
	}

	public void setName(String value) {
		eSet(eClass().getEStructuralFeature("name"), value); //$NON-NLS-1$
	}

	public String getDescription() {
		return (String) eGet(eClass().getEStructuralFeature("description")); //$NON-NLS-1$
	}

	public void setDescription(String value) {
		eSet(eClass().getEStructuralFeature("description"), value); //$NON-NLS-1$
	}

	/**
	 * Unboxing assumes the feature holds a non-null Integer; a null value throws
	 * NullPointerException here.
	 */
	public int getContext() {
		return ((Integer) eGet(eClass().getEStructuralFeature("context"))).intValue(); //$NON-NLS-1$
	}

	public void setContext(int value) {
		eSet(eClass().getEStructuralFeature("context"), Integer.valueOf(value)); //$NON-NLS-1$
	}

	/**
	 * Only a getter is offered: callers add to or remove from the list eGet returns rather than
	 * replacing it.
	 */
	public List getItems() {
		return (List) eGet(eClass().getEStructuralFeature("items")); //$NON-NLS-1$
	}

}
