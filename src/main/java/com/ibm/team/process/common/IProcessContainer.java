package com.ibm.team.process.common;

import java.util.Map;

/**
 * A process item that holds process data and attachments.
 */
public interface IProcessContainer extends IProcessItem, IProcessContainerHandle {

	/**
	 * A raw map: its key and value types are not declared here.
	 */
	Map getProcessData();

	IProcessAttachmentHandle[] getAttachments();

	void addAttachment(IProcessAttachmentHandle value);

	void removeAttachment(IProcessAttachmentHandle value);
}
