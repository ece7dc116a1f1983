/*
 * Holds one state of a contributor record and exposes its identities list, which is read through
 * the package's identities feature rather than a field of its own.
 */
package com.ibm.team.repository.common.model.impl;

import com.ibm.team.repository.common.model.ContributorRecord;
import com.ibm.team.repository.common.model.RepositoryPackage;

import java.util.List;

import org.eclipse.emf.ecore.EClass;

/**
 * A state of a contributor record.
 */
public class ContributorRecordImpl extends AuditableImpl implements ContributorRecord {

	public ContributorRecordImpl(EClass eClass) {
		super(eClass);
	}

	/**
	 * Returns the raw list that eGet gives for that feature, so its elements come back untyped and
	 * callers cast them.
	 */
	public List getIdentities() {
		return (List) eGet(RepositoryPackage.eINSTANCE.getContributorRecord_Identities());
	}
}
