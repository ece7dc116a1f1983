/*
 * Declares what queries over read access lists can test: a many-valued contributor model and the
 * owning project area, through which project-area fields are reachable. ROOT starts these queries.
 */
package com.ibm.team.process.internal.common.query;

import com.ibm.team.process.internal.common.query.impl.ReadAccessListQueryModelImpl;
import com.ibm.team.repository.common.model.query.BaseContributorQueryModel;
import com.ibm.team.repository.common.model.query.BaseItemQueryModel;
import com.ibm.team.repository.common.query.ast.IDynamicItemQueryModel;

/**
 * The query model of read access lists.
 */
public interface BaseReadAccessListQueryModel extends BaseItemQueryModel {

	BaseContributorQueryModel.ManyContributorQueryModel internalContributors();

	BaseProjectAreaQueryModel.ProjectAreaQueryModel projectArea();

	public interface ReadAccessListQueryModel extends BaseReadAccessListQueryModel, IDynamicItemQueryModel {

		/**
		 * No parent and no feature name.
		 */
		public static final ReadAccessListQueryModel ROOT = new ReadAccessListQueryModelImpl(null, null);
	}
}
