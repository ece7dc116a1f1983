/*
 * Serves as both the single-valued and the many-valued contributor query model, so a property of
 * either kind can return one instance. Its four methods resolve fields by property name against
 * the contributor model class.
 */
package com.ibm.team.repository.common.model.query.impl;

import com.ibm.team.repository.common.internal.queryast.AstItemQueryModel;
import com.ibm.team.repository.common.internal.queryast.AstQueryModel;
import com.ibm.team.repository.common.model.RepositoryPackage;
import com.ibm.team.repository.common.model.query.BaseContributorQueryModel;
import com.ibm.team.repository.common.query.ast.IBooleanField;
import com.ibm.team.repository.common.query.ast.IStringField;

/**
 * The contributors' query model: as ROOT, the contributors themselves; nested, the contributors a
 * property refers to.
 */
public class ContributorQueryModelImpl extends AstItemQueryModel implements BaseContributorQueryModel.ContributorQueryModel,
		BaseContributorQueryModel.ManyContributorQueryModel {

	/**
	 * The parent and property name place this model under the item that refers to a contributor;
	 * ROOT passes null for both.
	 */
	public ContributorQueryModelImpl(AstQueryModel parent, String featureName) {
		super(parent, featureName, RepositoryPackage.eINSTANCE.getContributor());
	}

	/**
	 * Each string passed to the field helpers must be an attribute name of the contributor class.
	 */
	public IStringField userId() {
		return stringField("userId"); //$NON-NLS-1$
	}

	public IStringField name() {
		return stringField("name"); //$NON-NLS-1$
	}

	public IStringField emailAddress() {
		return stringField("emailAddress"); //$NON-NLS-1$
	}

	/**
	 * A boolean field, so it has _isTrue and _isFalse predicates as well as _eq.
	 */
	public IBooleanField archived() {
		return booleanField("archived"); //$NON-NLS-1$
	}
}
