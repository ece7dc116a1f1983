package com.ibm.team.repository.common.model;

import com.ibm.team.repository.common.IExternalGroup;

import org.eclipse.emf.ecore.EObject;

/**
 * The model of a group of a user registry.
 */
public interface ExternalGroup extends IExternalGroup, EObject {

	/**
	 * Only the setters are declared here. The model's name and description attributes back them.
	 */
	void setName(String name);

	void setDescription(String description);
}
