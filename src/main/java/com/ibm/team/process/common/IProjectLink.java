/*
 * Declares a project area's link to a project elsewhere: the link type, the target URL, the
 * target's services and consumer registry URLs, and the owning project area. The project area
 * lists its links by handle.
 */
package com.ibm.team.process.common;

import com.ibm.team.process.internal.common.ProcessPackage;
import com.ibm.team.repository.common.IItemType;

/**
 * A link from a project area to a project of another server.
 */
public interface IProjectLink extends IProcessItem, IProjectLinkHandle {

	/**
	 * Looked up by the EMF class name of ProjectLink and the process package namespace URI when
	 * the interface is initialized.
	 */
	IItemType ITEM_TYPE = IItemType.IRegistry.INSTANCE.getItemType(ProcessPackage.eINSTANCE.getProjectLink().getName(), ProcessPackage.eNS_URI);

	String getLinkType();

	void setLinkType(String value);

	String getTargetUrl();

	void setTargetUrl(String value);

	IProjectAreaHandle getProjectArea();

	void setProjectArea(IProjectAreaHandle value);

	String getTargetServicesUrl();

	void setTargetServicesUrl(String value);

	String getTargetConsumerRegistryUrl();

	void setTargetConsumerRegistryUrl(String value);
}
