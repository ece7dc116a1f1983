/*
 * Base for process items that carry process data and attachments. The data is exposed as a map and
 * the attachments as a list of attachment handles, with at most one handle per item id when added
 * through addAttachment; both are stored as EMF features.
 */
package com.ibm.team.process.internal.common.impl;

import com.ibm.team.process.common.IProcessAttachmentHandle;
import com.ibm.team.process.common.IProcessContainer;
import com.ibm.team.process.internal.common.ProcessPackage;

import java.util.List;
import java.util.Map;

import org.eclipse.emf.ecore.EClass;

/**
 * A state of an item of type ProcessContainer.
 */
public abstract class ProcessContainerImpl extends ProcessItemImpl implements IProcessContainer {

	protected ProcessContainerImpl(EClass eClass) {
		super(eClass);
	}

	public Map getProcessData() {
		// Returns the live map when the feature holds an EMap; otherwise a read-only copy, on
		// which put and remove throw UnsupportedOperationException.
		return map(ProcessPackage.eINSTANCE.getProcessContainer_ProcessData());
	}

	public IProcessAttachmentHandle[] getAttachments() {
		List<?> values = (List<?>) eGet(ProcessPackage.eINSTANCE.getProcessContainer_Attachments());
		return values.toArray(new IProcessAttachmentHandle[values.size()]);
	}

	public void addAttachment(IProcessAttachmentHandle value) {
		addHandle(ProcessPackage.eINSTANCE.getProcessContainer_Attachments(), value);
	}

	public void removeAttachment(IProcessAttachmentHandle value) {
		removeHandle(ProcessPackage.eINSTANCE.getProcessContainer_Attachments(), value);
	}
}
