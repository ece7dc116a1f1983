/*
 * Implements the fields shared by project and team areas on AstItemQueryModel. Scalar fields are
 * looked up by name, while the contributor lists and the owning project area become child models
 * created with this model as parent. ProjectAreaQueryModelImpl and TeamAreaQueryModelImpl subclass
 * it through the protected constructor and pass their own EClass, so these accessors then work
 * against that class.
 */
package com.ibm.team.process.internal.common.query.impl;

import com.ibm.team.process.internal.common.ProcessPackage;
import com.ibm.team.process.internal.common.query.BaseProcessAreaQueryModel;
import com.ibm.team.process.internal.common.query.BaseProjectAreaQueryModel;
import com.ibm.team.repository.common.internal.queryast.AstItemQueryModel;
import com.ibm.team.repository.common.internal.queryast.AstQueryModel;
import com.ibm.team.repository.common.model.query.BaseContributorQueryModel;
import com.ibm.team.repository.common.model.query.impl.ContributorQueryModelImpl;
import com.ibm.team.repository.common.query.ast.IBooleanField;
import com.ibm.team.repository.common.query.ast.IStringField;

import org.eclipse.emf.ecore.EClass;

/**
 * The query model of project areas and team areas: as ROOT, the items themselves; nested, the items a property refers to.
 */
public class ProcessAreaQueryModelImpl extends AstItemQueryModel implements BaseProcessAreaQueryModel.ProcessAreaQueryModel {

	public ProcessAreaQueryModelImpl(AstQueryModel parent, String featureName) {
		// Binds the ProcessArea EClass; subclasses bypass this and use the protected constructor.
		this(parent, featureName, ProcessPackage.eINSTANCE.getProcessArea());
	}

	protected ProcessAreaQueryModelImpl(AstQueryModel parent, String featureName, EClass itemClass) {
		super(parent, featureName, itemClass);
	}

	public IStringField name() {
		return stringField("name"); //$NON-NLS-1$
	}

	public IBooleanField archived() {
		return booleanField("archived"); //$NON-NLS-1$
	}

	public BaseContributorQueryModel.ManyContributorQueryModel contributors() {
		// Both contributor properties reuse the repository's ContributorQueryModelImpl; only the
		// feature name differs.
		return (BaseContributorQueryModel.ManyContributorQueryModel) child(new ContributorQueryModelImpl(this, "contributors")); //$NON-NLS-1$
	}

	public BaseContributorQueryModel.ManyContributorQueryModel internalAdmins() {
		return (BaseContributorQueryModel.ManyContributorQueryModel) child(new ContributorQueryModelImpl(this, "internalAdmins")); //$NON-NLS-1$
	}

	public BaseProjectAreaQueryModel.ProjectAreaQueryModel projectArea() {
		// Even inside a ProjectAreaQueryModelImpl, this builds a nested project-area model for the
		// projectArea feature.
		return (BaseProjectAreaQueryModel.ProjectAreaQueryModel) child(new ProjectAreaQueryModelImpl(this, "projectArea")); //$NON-NLS-1$
	}
}
