/*
 * Queries one end of a link over the Reference EClass. uri is a plain string field. referencedItem
 * is a nested ItemQueryModel over the repository's item handle class, so a query can reach the
 * referenced item without naming its type.
 */
package com.ibm.team.links.internal.links.query.impl;

import com.ibm.team.links.common.internal.LinksPackage;
import com.ibm.team.links.internal.links.query.BaseReferenceQueryModel;
import com.ibm.team.repository.common.internal.queryast.AstItemQueryModel;
import com.ibm.team.repository.common.internal.queryast.AstQueryModel;
import com.ibm.team.repository.common.model.RepositoryPackage;
import com.ibm.team.repository.common.model.query.BaseItemQueryModel;
import com.ibm.team.repository.common.query.ast.IStringField;

/**
 * The query model of a link's reference.
 */
public class ReferenceQueryModelImpl extends AstQueryModel implements BaseReferenceQueryModel {

	/**
	 * The item a reference refers to, of any type.
	 */
	private static class ItemQueryModel extends AstItemQueryModel implements BaseItemQueryModel {

		ItemQueryModel(AstQueryModel parent, String featureName) {
			// Bound to the generic item handle class rather than a specific item class, so it
			// covers items of any type.
			super(parent, featureName, RepositoryPackage.eINSTANCE.getItemHandle());
		}
	}

	public ReferenceQueryModelImpl(AstQueryModel parent, String featureName) {
		// Takes its parent and feature name from the link model, such as sourceRef, so its fields
		// resolve under that end of the link.
		super(parent, featureName, LinksPackage.eINSTANCE.getReference());
	}

	public BaseItemQueryModel referencedItem() {
		return (BaseItemQueryModel) child(new ItemQueryModel(this, "referencedItem")); //$NON-NLS-1$
	}

	public IStringField uri() {
		return stringField("uri"); //$NON-NLS-1$
	}
}
