/*
 * Implements read-access-list queries. The contributor list and the owning project area are child
 * models built with this model as parent, so conditions can reach contributor and project-area
 * fields. It declares no scalar fields of its own beyond those of the base item model.
 */
package com.ibm.team.process.internal.common.query.impl;

import com.ibm.team.process.internal.common.ProcessPackage;
import com.ibm.team.process.internal.common.query.BaseProjectAreaQueryModel;
import com.ibm.team.process.internal.common.query.BaseReadAccessListQueryModel;
import com.ibm.team.repository.common.internal.queryast.AstItemQueryModel;
import com.ibm.team.repository.common.internal.queryast.AstQueryModel;
import com.ibm.team.repository.common.model.query.BaseContributorQueryModel;
import com.ibm.team.repository.common.model.query.impl.ContributorQueryModelImpl;

import org.eclipse.emf.ecore.EClass;

/**
 * The query model of read access lists: as ROOT, the items themselves; nested, the items a property refers to.
 */
public class ReadAccessListQueryModelImpl extends AstItemQueryModel implements BaseReadAccessListQueryModel.ReadAccessListQueryModel {

	public ReadAccessListQueryModelImpl(AstQueryModel parent, String featureName) {
		// Binds the ReadAccessList EClass; the protected constructor takes another for subclasses.
		this(parent, featureName, ProcessPackage.eINSTANCE.getReadAccessList());
	}

	protected ReadAccessListQueryModelImpl(AstQueryModel parent, String featureName, EClass itemClass) {
		super(parent, featureName, itemClass);
	}

	public BaseContributorQueryModel.ManyContributorQueryModel internalContributors() {
		// Uses the repository contributor model under the internalContributors feature name; the
		// cast assumes child hands back the model it was given.
		return (BaseContributorQueryModel.ManyContributorQueryModel) child(new ContributorQueryModelImpl(this, "internalContributors")); //$NON-NLS-1$
	}

	public BaseProjectAreaQueryModel.ProjectAreaQueryModel projectArea() {
		return (BaseProjectAreaQueryModel.ProjectAreaQueryModel) child(new ProjectAreaQueryModelImpl(this, "projectArea")); //$NON-NLS-1$
	}
}
