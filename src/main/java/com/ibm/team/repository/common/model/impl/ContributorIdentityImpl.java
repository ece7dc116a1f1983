/*
 * One identity entry of a contributor. It is a plain model object, not an item, whose only value
 * here is a UUID id. The id is stored and read through the repository package's
 * ContributorIdentity_Id feature, so this class keeps no Java field of its own.
 */
package com.ibm.team.repository.common.model.impl;

import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.ContributorIdentity;
import com.ibm.team.repository.common.model.RepositoryPackage;

import org.eclipse.emf.ecore.EClass;

/**
 * One identity of a contributor record.
 */
public class ContributorIdentityImpl extends ModelObjectImpl implements ContributorIdentity {

	public ContributorIdentityImpl(EClass eClass) {
		super(eClass);
	}

	public UUID getId() {
		return (UUID) eGet(RepositoryPackage.eINSTANCE.getContributorIdentity_Id());
	}

	public void setId(UUID value) {
		eSet(RepositoryPackage.eINSTANCE.getContributorIdentity_Id(), value);
	}
}
