package com.ibm.team.process.internal.common.query.impl;

import com.ibm.team.repository.common.internal.queryast.AstItemQueryModel;
import com.ibm.team.repository.common.internal.queryast.AstQueryModel;
import com.ibm.team.repository.common.model.query.BaseItemQueryModel;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EReference;

/**
 * The items a reference of the parent's objects refers to, of the reference's type, queried by
 * their item id alone.
 */
public class ItemReferenceQueryModelImpl extends AstItemQueryModel implements BaseItemQueryModel {

	public ItemReferenceQueryModelImpl(AstQueryModel parent, String featureName) {
		// parent must be non-null, and featureName must name a reference of its class whose type
		// is an EClass. A missing feature or an attribute fails the lookup or a cast.
		super(parent, featureName, (EClass) ((EReference) parent.getModelClass().getEStructuralFeature(featureName)).getEType());
	}
}
