/*
 * Declares the queryable properties of process attachments: the item that owns the attachment and
 * the attachment's path string. ROOT starts attachment queries.
 */
package com.ibm.team.process.internal.common.query;

import com.ibm.team.process.internal.common.query.impl.ProcessAttachmentQueryModelImpl;
import com.ibm.team.repository.common.model.query.BaseItemQueryModel;
import com.ibm.team.repository.common.query.ast.IDynamicItemQueryModel;
import com.ibm.team.repository.common.query.ast.IStringField;

/**
 * The query model of process attachments.
 */
public interface BaseProcessAttachmentQueryModel extends BaseItemQueryModel {

	/**
	 * Typed as a base item model, so only item-level fields of the owner can be tested through it.
	 */
	BaseItemQueryModel internalOwningItem();

	IStringField path();

	public interface ProcessAttachmentQueryModel extends BaseProcessAttachmentQueryModel, IDynamicItemQueryModel {

		public static final ProcessAttachmentQueryModel ROOT = new ProcessAttachmentQueryModelImpl(null, null);
	}
}
