/*
 * Holds a user-registry group's name and description, reaching both through the package's
 * generated feature accessors rather than by name, so a renamed feature breaks compilation instead
 * of a lookup.
 */
package com.ibm.team.repository.common.model.impl;

import com.ibm.team.repository.common.model.ExternalGroup;
import com.ibm.team.repository.common.model.RepositoryPackage;

import org.eclipse.emf.ecore.EClass;

/**
 * A group of a user registry.
 */
public class ExternalGroupImpl extends ModelObjectImpl implements ExternalGroup {

	public ExternalGroupImpl(EClass eClass) {
		super(eClass);
	}

	public String getName() {
		return (String) eGet(RepositoryPackage.eINSTANCE.getExternalGroup_Name());
	}

	public void setName(String name) {
		eSet(RepositoryPackage.eINSTANCE.getExternalGroup_Name(), name);
	}

	public String getDescription() {
		return (String) eGet(RepositoryPackage.eINSTANCE.getExternalGroup_Description());
	}

	public void setDescription(String description) {
		eSet(RepositoryPackage.eINSTANCE.getExternalGroup_Description(), description);
	}
}
