/*
 * Holds the state of a process attachment: the owning process container, kept as a handle, plus a
 * path string and a content object. Each is read and written as an EMF feature.
 */
package com.ibm.team.process.internal.common.impl;

import com.ibm.team.process.common.IProcessContainerHandle;
import com.ibm.team.process.internal.common.ProcessAttachment;
import com.ibm.team.process.internal.common.ProcessPackage;
import com.ibm.team.repository.common.IContent;

import org.eclipse.emf.ecore.EClass;

/**
 * A state of an item of type ProcessAttachment.
 */
public class ProcessAttachmentImpl extends ProcessItemImpl implements ProcessAttachment {

	public ProcessAttachmentImpl(EClass eClass) {
		super(eClass);
	}

	public int getProcessItemType() {
		// Type code that sets attachments apart from the other process item classes here.
		return 8;
	}

	public IProcessContainerHandle getProcessContainer() {
		return (IProcessContainerHandle) eGet(ProcessPackage.eINSTANCE.getProcessAttachment_InternalOwningItem());
	}

	public void setProcessContainer(IProcessContainerHandle value) {
		// A full-state container is stored as a handle to its id, and a handle or null is stored
		// as given.
		eSet(ProcessPackage.eINSTANCE.getProcessAttachment_InternalOwningItem(), handle(value));
	}

	public String getPath() {
		return (String) eGet(ProcessPackage.eINSTANCE.getProcessAttachment_Path());
	}

	public void setPath(String value) {
		eSet(ProcessPackage.eINSTANCE.getProcessAttachment_Path(), value);
	}

	public IContent getContent() {
		return (IContent) eGet(ProcessPackage.eINSTANCE.getProcessAttachment_Content());
	}

	public void setContent(IContent value) {
		eSet(ProcessPackage.eINSTANCE.getProcessAttachment_Content(), value);
	}
}
