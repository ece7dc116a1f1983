/*
 * Implements the attachment query model. The path is a named string field, and the owning item is
 * an ItemReferenceQueryModelImpl whose item class comes from the reference's declared type instead
 * of a fixed EClass.
 */
package com.ibm.team.process.internal.common.query.impl;

import com.ibm.team.process.internal.common.ProcessPackage;
import com.ibm.team.process.internal.common.query.BaseProcessAttachmentQueryModel;
import com.ibm.team.repository.common.internal.queryast.AstItemQueryModel;
import com.ibm.team.repository.common.internal.queryast.AstQueryModel;
import com.ibm.team.repository.common.model.query.BaseItemQueryModel;
import com.ibm.team.repository.common.query.ast.IStringField;

import org.eclipse.emf.ecore.EClass;

/**
 * The query model of process attachments: as ROOT, the items themselves; nested, the items a property refers to.
 */
public class ProcessAttachmentQueryModelImpl extends AstItemQueryModel implements BaseProcessAttachmentQueryModel.ProcessAttachmentQueryModel {

	public ProcessAttachmentQueryModelImpl(AstQueryModel parent, String featureName) {
		// Binds the ProcessAttachment EClass.
		this(parent, featureName, ProcessPackage.eINSTANCE.getProcessAttachment());
	}

	protected ProcessAttachmentQueryModelImpl(AstQueryModel parent, String featureName, EClass itemClass) {
		super(parent, featureName, itemClass);
	}

	public BaseItemQueryModel internalOwningItem() {
		// Relies on internalOwningItem being an EReference of this model's class; otherwise the
		// cast in ItemReferenceQueryModelImpl's constructor fails.
		return (BaseItemQueryModel) child(new ItemReferenceQueryModelImpl(this, "internalOwningItem")); //$NON-NLS-1$
	}

	public IStringField path() {
		return stringField("path"); //$NON-NLS-1$
	}
}
