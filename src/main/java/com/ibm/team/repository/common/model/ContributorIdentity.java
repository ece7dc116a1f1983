package com.ibm.team.repository.common.model;

import com.ibm.team.repository.common.IContributorIdentity;
import com.ibm.team.repository.common.UUID;

import org.eclipse.emf.ecore.EObject;

/**
 * One identity of a contributor record: the id of a contributor.
 */
public interface ContributorIdentity extends EObject, IContributorIdentity {

	/**
	 * The id of the contributor this identity names.
	 */
	UUID getId();

	void setId(UUID value);
}
