package com.ibm.team.repository.common.model.query;

import com.ibm.team.repository.common.model.query.impl.ContributorRecordQueryModelImpl;
import com.ibm.team.repository.common.query.ast.IDynamicItemQueryModel;
import com.ibm.team.repository.common.query.ast.IUUIDField;

/**
 * The query model of contributor records.
 */
public interface BaseContributorRecordQueryModel extends BaseItemQueryModel {

	/**
	 * Filters records by the item ids of their contributors.
	 */
	ContributorIdentityQueryModel identities();

	/**
	 * The identities of a record: the item ids of its contributors.
	 */
	public interface ContributorIdentityQueryModel {

		IUUIDField id();
	}

	public interface ContributorRecordQueryModel extends BaseContributorRecordQueryModel, IDynamicItemQueryModel {

		/**
		 * Built with the no-argument constructor, so this model only exists as a root and is never
		 * nested under a property.
		 */
		public static final ContributorRecordQueryModel ROOT = new ContributorRecordQueryModelImpl();
	}
}
