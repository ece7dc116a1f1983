/*
 * A saved state of a contributor's details. It adds one photo to the auditable state, an IContent
 * value read and written through the package's ContributorDetails_Photo feature, and inherits
 * predecessor tracking from AuditableImpl.
 */
package com.ibm.team.repository.common.model.impl;

import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.model.ContributorDetails;
import com.ibm.team.repository.common.model.RepositoryPackage;

import org.eclipse.emf.ecore.EClass;

/**
 * A state of the details of a contributor.
 */
public class ContributorDetailsImpl extends AuditableImpl implements ContributorDetails {

	public ContributorDetailsImpl(EClass eClass) {
		super(eClass);
	}

	public IContent getPhoto() {
		return (IContent) eGet(RepositoryPackage.eINSTANCE.getContributorDetails_Photo());
	}

	public void setPhoto(IContent photo) {
		eSet(RepositoryPackage.eINSTANCE.getContributorDetails_Photo(), photo);
	}
}
