package com.ibm.team.repository.common.model.impl;

import com.ibm.team.repository.common.model.ExternalUser;
import com.ibm.team.repository.common.model.RepositoryPackage;

import java.util.List;

import org.eclipse.emf.ecore.EClass;

/**
 * A user of a user registry.
 */
public class ExternalUserImpl extends ModelObjectImpl implements ExternalUser {

	public ExternalUserImpl(EClass eClass) {
		super(eClass);
	}

	public String getUserId() {
		return first(getUserIds());
	}

	public String getFullName() {
		return first(getFullNames());
	}

	public String getEmailAddress() {
		return first(getEmailAddresses());
	}

	@SuppressWarnings("unchecked")
	public List<String> getUserIds() {
		return (List<String>) eGet(RepositoryPackage.eINSTANCE.getExternalUser_UserIds());
	}

	@SuppressWarnings("unchecked")
	public List<String> getFullNames() {
		return (List<String>) eGet(RepositoryPackage.eINSTANCE.getExternalUser_FullNames());
	}

	@SuppressWarnings("unchecked")
	public List<String> getEmailAddresses() {
		return (List<String>) eGet(RepositoryPackage.eINSTANCE.getExternalUser_EmailAddresses());
	}

	public boolean isValidUser() {
		return getUserId() != null;
	}

	private static String first(List<String> values) {
		return values.isEmpty() ? null : values.get(0);
	}
}
