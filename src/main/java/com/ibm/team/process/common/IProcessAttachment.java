/*
 * Declares content attached to a process container: the container handle, the path it is filed
 * under and the content itself. The container lists the attachment back through its attachment
 * handles.
 */
package com.ibm.team.process.common;

import com.ibm.team.process.internal.common.ProcessPackage;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.IItemType;

/**
 * Content attached to a process container under a path.
 */
public interface IProcessAttachment extends IProcessItem, IProcessAttachmentHandle {

	IItemType ITEM_TYPE = IItemType.IRegistry.INSTANCE.getItemType(ProcessPackage.eINSTANCE.getProcessAttachment().getName(), ProcessPackage.eNS_URI);

	IProcessContainerHandle getProcessContainer();

	void setProcessContainer(IProcessContainerHandle value);

	/**
	 * The path under which the container keeps this content.
	 */
	String getPath();

	void setPath(String value);

	IContent getContent();

	void setContent(IContent value);
}
