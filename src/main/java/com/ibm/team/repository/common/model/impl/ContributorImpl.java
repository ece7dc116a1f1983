/*
 * A saved state of a contributor: user id, display name, e-mail address, archived flag and a
 * handle to a separate details item. Each value is stored in a feature of the repository package's
 * Contributor class. Because it extends AuditableImpl, predecessor lookup and working-copy setup
 * come from there.
 */
package com.ibm.team.repository.common.model.impl;

import com.ibm.team.repository.common.IContributorDetailsHandle;
import com.ibm.team.repository.common.model.Contributor;
import com.ibm.team.repository.common.model.RepositoryPackage;

import org.eclipse.emf.ecore.EClass;

/**
 * A state of a contributor.
 */
public class ContributorImpl extends AuditableImpl implements Contributor {

	public ContributorImpl(EClass eClass) {
		super(eClass);
	}

	public String getUserId() {
		return (String) eGet(RepositoryPackage.eINSTANCE.getContributor_UserId());
	}

	public void setUserId(String userId) {
		eSet(RepositoryPackage.eINSTANCE.getContributor_UserId(), userId);
	}

	public String getName() {
		return (String) eGet(RepositoryPackage.eINSTANCE.getContributor_Name());
	}

	public void setName(String name) {
		eSet(RepositoryPackage.eINSTANCE.getContributor_Name(), name);
	}

	public String getEmailAddress() {
		return (String) eGet(RepositoryPackage.eINSTANCE.getContributor_EmailAddress());
	}

	public void setEmailAddress(String emailAddress) {
		eSet(RepositoryPackage.eINSTANCE.getContributor_EmailAddress(), emailAddress);
	}

	/**
	 * Boolean.TRUE.equals treats a null or unset value as false instead of failing on unboxing.
	 */
	public boolean isArchived() {
		return Boolean.TRUE.equals(eGet(RepositoryPackage.eINSTANCE.getContributor_Archived()));
	}

	public void setArchived(boolean archived) {
		eSet(RepositoryPackage.eINSTANCE.getContributor_Archived(), Boolean.valueOf(archived));
	}

	/**
	 * Only a handle is kept. The photo lives on the ContributorDetails item this handle refers to,
	 * not on the contributor state itself.
	 */
	public IContributorDetailsHandle getDetails() {
		return (IContributorDetailsHandle) eGet(RepositoryPackage.eINSTANCE.getContributor_Details());
	}

	public void setDetails(IContributorDetailsHandle details) {
		eSet(RepositoryPackage.eINSTANCE.getContributor_Details(), details);
	}
}
