/*
 * Implements the link query model over the links package's Link class. Plain fields come from
 * stringField and dateTimeField, called with the feature's name. Each reference end is a
 * ReferenceQueryModelImpl built on this model and registered through child.
 */
package com.ibm.team.links.internal.links.query.impl;

import com.ibm.team.links.common.internal.LinksPackage;
import com.ibm.team.links.internal.links.query.BaseAuditableLinkQueryModel;
import com.ibm.team.links.internal.links.query.BaseReferenceQueryModel;
import com.ibm.team.repository.common.internal.queryast.AstItemQueryModel;
import com.ibm.team.repository.common.internal.queryast.AstQueryModel;
import com.ibm.team.repository.common.query.ast.IDateTimeField;
import com.ibm.team.repository.common.query.ast.IStringField;

/**
 * The auditable link's query model.
 */
public class AuditableLinkQueryModelImpl extends AstItemQueryModel implements BaseAuditableLinkQueryModel.AuditableLinkQueryModel {

	public AuditableLinkQueryModelImpl(AstQueryModel parent, String featureName) {
		// Ties the model to the Link EClass, so the feature names used below must belong to that
		// class.
		super(parent, featureName, LinksPackage.eINSTANCE.getLink());
	}

	public IStringField name() {
		return stringField("name"); //$NON-NLS-1$
	}

	public BaseReferenceQueryModel sourceRef() {
		// sourceRef and targetRef differ only in the feature name, so both ends share one
		// reference model class and its fields.
		return (BaseReferenceQueryModel) child(new ReferenceQueryModelImpl(this, "sourceRef")); //$NON-NLS-1$
	}

	public BaseReferenceQueryModel targetRef() {
		return (BaseReferenceQueryModel) child(new ReferenceQueryModelImpl(this, "targetRef")); //$NON-NLS-1$
	}

	public IDateTimeField modified() {
		return dateTimeField("modified"); //$NON-NLS-1$
	}
}
