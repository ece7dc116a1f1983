/*
 * Holds a registry user's ids, full names and email addresses as lists and treats the first entry
 * of each as the primary value. isValidUser checks a chosen set of contributor properties against
 * those primary values and reports the blank ones together in one error status.
 */
package com.ibm.team.repository.common.model.impl;

import com.ibm.team.repository.common.model.ExternalUser;
import com.ibm.team.repository.common.model.RepositoryPackage;

import com.ibm.team.repository.common.IContributor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

import org.eclipse.emf.ecore.EClass;

/**
 * A user of a user registry.
 */
public class ExternalUserImpl extends ModelObjectImpl implements ExternalUser {

	public ExternalUserImpl(EClass eClass) {
		super(eClass);
	}

	/**
	 * Takes the first user id, or null when the list is empty; any later entries are ignored here.
	 */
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

	public IStatus isValidUser() {
		// By default checks only user id and name, so an empty email list does not fail this
		// check.
		return isValidUser(Arrays.asList(IContributor.USERID_PROPERTY, IContributor.NAME_PROPERTY));
	}

	public IStatus isValidUser(Collection<String> properties) {
		List<String> missing = new ArrayList<String>();
		for (String property : properties) {
			// Any property other than user id, name or email maps to null, so it is always
			// reported as missing.
			String value = IContributor.USERID_PROPERTY.equals(property) ? getUserId()
					: IContributor.NAME_PROPERTY.equals(property) ? getFullName()
					: IContributor.EMAIL_ADDRESS_PROPERTY.equals(property) ? getEmailAddress() : null;
			// Whitespace-only values count as missing: a full name of "  " trims to length 0 and
			// is added.
			if (value == null || value.trim().length() == 0) {
				missing.add(property);
			}
		}
		if (missing.isEmpty()) {
			return Status.OK_STATUS;
		}
		// Lists the missing properties in the order they were requested, joined by ", ", in a
		// single error status.
		return new Status(IStatus.ERROR, "com.ibm.team.repository.common", "The user has no " + String.join(", ", missing)); //$NON-NLS-1$ //$NON-NLS-2$
	}

	private static String first(List<String> values) {
		return values.isEmpty() ? null : values.get(0);
	}
}
