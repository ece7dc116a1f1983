/*
 * Holds one project link as six string features (item id, label, link type and three target URLs)
 * kept in the EMF feature storage of its EClass rather than in Java fields. Each getter and setter
 * looks its feature up by name on every call, so these names must match the ones RestPackage
 * creates for ProjectLinkDTO.
 */
package com.ibm.team.process.internal.common.rest;

import com.ibm.team.repository.common.model.impl.ModelObjectImpl;

import org.eclipse.emf.ecore.EClass;

/**
 * A REST transfer object of the process web UI; each value is one feature of its EClass in
 * RestPackage.
 */
public class ProjectLinkDTO extends ModelObjectImpl {

	/**
	 * Protected, so instances come from RestFactory.create, which passes the ProjectLinkDTO EClass
	 * of RestPackage; the accessors expect an EClass that carries the six features RestPackage
	 * defines for this class.
	 */
	protected ProjectLinkDTO(EClass eClass) {
		super(eClass);
	}

	/**
	 * Casts the stored value to String; RestPackage declares every feature of this class as
	 * EString, so the cast holds for values written through the matching setter.
	 */
	public String getItemId() {
		return (String) eGet(eClass().getEStructuralFeature("itemId")); //$NON-NLS-1$
	}

	public void setItemId(String value) {
		eSet(eClass().getEStructuralFeature("itemId"), value); //$NON-NLS-1$
	}

	public String getLabel() {
		return (String) eGet(eClass().getEStructuralFeature("label")); //$NON-NLS-1$
	}

	public void setLabel(String value) {
		eSet(eClass().getEStructuralFeature("label"), value); //$NON-NLS-1$
	}

	public String getLinkType() {
		return (String) eGet(eClass().getEStructuralFeature("linkType")); //$NON-NLS-1$
	}

	public void setLinkType(String value) {
		eSet(eClass().getEStructuralFeature("linkType"), value); //$NON-NLS-1$
	}

	public String getTargetURL() {
		return (String) eGet(eClass().getEStructuralFeature("targetURL")); //$NON-NLS-1$
	}

	public void setTargetURL(String value) {
		eSet(eClass().getEStructuralFeature("targetURL"), value); //$NON-NLS-1$
	}

	public String getTargetServicesURL() {
		return (String) eGet(eClass().getEStructuralFeature("targetServicesURL")); //$NON-NLS-1$
	}

	public void setTargetServicesURL(String value) {
		eSet(eClass().getEStructuralFeature("targetServicesURL"), value); //$NON-NLS-1$
	}

	public String getTargetConsumerRegistryURL() {
		return (String) eGet(eClass().getEStructuralFeature("targetConsumerRegistryURL")); //$NON-NLS-1$
	}

	public void setTargetConsumerRegistryURL(String value) {
		eSet(eClass().getEStructuralFeature("targetConsumerRegistryURL"), value); //$NON-NLS-1$
	}

}
