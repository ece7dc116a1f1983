/*
 * Builds queries over contributor records, whose identities are a contained list reached through a
 * private nested model. The nested model is a plain query model under the record, not an item
 * model, and it offers only the identity's UUID.
 */
package com.ibm.team.repository.common.model.query.impl;

import com.ibm.team.repository.common.internal.queryast.AstItemQueryModel;
import com.ibm.team.repository.common.internal.queryast.AstQueryModel;
import com.ibm.team.repository.common.model.RepositoryPackage;
import com.ibm.team.repository.common.model.query.BaseContributorRecordQueryModel;
import com.ibm.team.repository.common.query.ast.IUUIDField;

/**
 * The contributor records' query model.
 */
public class ContributorRecordQueryModelImpl extends AstItemQueryModel implements BaseContributorRecordQueryModel.ContributorRecordQueryModel {

	/**
	 * Takes no parent, so this class can only be a top-level model.
	 */
	public ContributorRecordQueryModelImpl() {
		super(RepositoryPackage.eINSTANCE.getContributorRecord());
	}

	/**
	 * Makes a new Identities under this record and passes it through child(...), casting the
	 * result back.
	 */
	public ContributorIdentityQueryModel identities() {
		return (Identities) child(new Identities(this));
	}

	/**
	 * Based on AstQueryModel rather than AstItemQueryModel because identities are contained
	 * values, not items with handles.
	 */
	private static class Identities extends AstQueryModel implements ContributorIdentityQueryModel {

		Identities(AstQueryModel parent) {
			// Fixed to the "identities" property and to the contributor identity class.
			super(parent, "identities", RepositoryPackage.eINSTANCE.getContributorIdentity()); //$NON-NLS-1$
		}

		public IUUIDField id() {
			return uuidField("id"); //$NON-NLS-1$
		}
	}
}
