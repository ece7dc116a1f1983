package com.ibm.team.repository.common.model.query.impl;

import com.ibm.team.repository.common.internal.queryast.AstItemQueryModel;
import com.ibm.team.repository.common.internal.queryast.AstQueryModel;
import com.ibm.team.repository.common.model.RepositoryPackage;
import com.ibm.team.repository.common.model.query.BaseRepositoryRootQueryModel;

/**
 * The repository root's query model: as ROOT, the roots themselves; nested, the root a property
 * refers to.
 */
public class RepositoryRootQueryModelImpl extends AstItemQueryModel implements BaseRepositoryRootQueryModel.RepositoryRootQueryModel {

	/**
	 * Parent and featureName are null for ROOT; no fields beyond itemId and stateId are declared.
	 */
	public RepositoryRootQueryModelImpl(AstQueryModel parent, String featureName) {
		super(parent, featureName, RepositoryPackage.eINSTANCE.getRepositoryRoot());
	}
}
