/*
 * Adds nothing beyond the item fields, so repository roots are queried by id, state and handle
 * only.
 */
package com.ibm.team.repository.common.model.query;

import com.ibm.team.repository.common.model.query.impl.RepositoryRootQueryModelImpl;
import com.ibm.team.repository.common.query.ast.IDynamicItemQueryModel;

/**
 * The query model of the repository root.
 */
public interface BaseRepositoryRootQueryModel extends BaseItemQueryModel {

	public interface RepositoryRootQueryModel extends BaseRepositoryRootQueryModel, IDynamicItemQueryModel {

		/**
		 * A null parent and property name make this the top-level model.
		 */
		public static final RepositoryRootQueryModel ROOT = new RepositoryRootQueryModelImpl(null, null);
	}
}
