/*
 * Declares the query fields of a link: its name, its modified date, and its source and target
 * references, each navigable through BaseReferenceQueryModel. The nested model adds dynamic item
 * queries, and ROOT is where such queries start.
 */
package com.ibm.team.links.internal.links.query;

import com.ibm.team.links.internal.links.query.impl.AuditableLinkQueryModelImpl;
import com.ibm.team.repository.common.model.query.BaseItemQueryModel;
import com.ibm.team.repository.common.query.ast.IDateTimeField;
import com.ibm.team.repository.common.query.ast.IDynamicItemQueryModel;
import com.ibm.team.repository.common.query.ast.IStringField;

/**
 * The query model of auditable links.
 */
public interface BaseAuditableLinkQueryModel extends BaseItemQueryModel {

	IStringField name();

	BaseReferenceQueryModel sourceRef();

	BaseReferenceQueryModel targetRef();

	IDateTimeField modified();

	public interface AuditableLinkQueryModel extends BaseAuditableLinkQueryModel, IDynamicItemQueryModel {

		/**
		 * Built with no parent and no feature name, so it is the top of a query over links rather
		 * than a child of another model.
		 */
		public static final AuditableLinkQueryModel ROOT = new AuditableLinkQueryModelImpl(null, null);
	}
}
