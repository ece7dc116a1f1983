/*
 * Declares a process definition, a container of process data and attachments that project areas
 * refer to. It has a process id, a unique process id and the key of its owning application.
 */
package com.ibm.team.process.common;

import com.ibm.team.process.internal.common.ProcessPackage;
import com.ibm.team.repository.common.IItemType;

/**
 * A process definition (template) that project areas are made from.
 */
public interface IProcessDefinition extends IProcessContainer, IProcessDefinitionHandle {

	/**
	 * Resolved from the item type registry by the EMF class name of ProcessDefinition and the
	 * package namespace URI.
	 */
	IItemType ITEM_TYPE = IItemType.IRegistry.INSTANCE.getItemType(ProcessPackage.eINSTANCE.getProcessDefinition().getName(), ProcessPackage.eNS_URI);

	String getProcessId();

	void setProcessId(String value);

	String getUniqueProcessId();

	void setUniqueProcessId(String value);

	String getOwningApplicationKey();

	void setOwningApplicationKey(String value);

}
