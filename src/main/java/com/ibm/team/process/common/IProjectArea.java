package com.ibm.team.process.common;

import com.ibm.team.process.internal.common.ProcessPackage;
import com.ibm.team.repository.common.IItemType;

/**
 * A project area: the root of a team area hierarchy, with its process definition, timelines and links.
 */
public interface IProjectArea extends IProcessArea, IProjectAreaHandle {

	IItemType ITEM_TYPE = IItemType.IRegistry.INSTANCE.getItemType(ProcessPackage.eINSTANCE.getProjectArea().getName(), ProcessPackage.eNS_URI);

	String getOwningApplicationKey();

	void setOwningApplicationKey(String value);

	boolean isInitialized();

	void setInitialized(boolean value);

	IProcessDefinitionHandle getProcessDefinition();

	void setProcessDefinition(IProcessDefinitionHandle value);

	IDevelopmentLineHandle[] getDevelopmentLines();

	void addDevelopmentLine(IDevelopmentLineHandle value);

	void removeDevelopmentLine(IDevelopmentLineHandle value);

	/**
	 * Replaces every development line at once. The project development line is held apart and is
	 * set separately.
	 */
	void setDevelopmentLines(IDevelopmentLineHandle[] value);

	IDevelopmentLineHandle getProjectDevelopmentLine();

	void setProjectDevelopmentLine(IDevelopmentLineHandle value);

	IIterationTypeHandle[] getIterationTypes();

	void addIterationType(IIterationTypeHandle value);

	void removeIterationType(IIterationTypeHandle value);

	IProjectLinkHandle[] getProjectLinks();

	void addProjectLink(IProjectLinkHandle value);

	void removeProjectLink(IProjectLinkHandle value);

	IReadAccessListHandle getReadAccessList();

	void setReadAccessList(IReadAccessListHandle value);

	/**
	 * A provider on this server is held by handle, one elsewhere by getRemoteProcessProviderUrl.
	 */
	IProjectAreaHandle getProcessProvider();

	void setProcessProvider(IProjectAreaHandle value);

	String getRemoteProcessProviderUrl();

	void setRemoteProcessProviderUrl(String value);

	/**
	 * The internal flags are stored as given. ProcessCommon.getPropertyName maps a property such
	 * as "public" to "internalPublic" when only the latter is stored.
	 */
	boolean isInternalIsProcessProvider();

	void setInternalIsProcessProvider(boolean value);

	boolean isInternalPublic();

	void setInternalPublic(boolean value);

	boolean isInternalVisibleToMembers();

	void setInternalVisibleToMembers(boolean value);

	boolean isInternalVisibleToAccessList();

	void setInternalVisibleToAccessList(boolean value);

	/**
	 * The team areas of the project area, as a tree whose roots each have a development line.
	 */
	ITeamAreaHierarchy getTeamAreaHierarchy();

	/**
	 * @return the handles of all team areas of the project area's hierarchy
	 */
	java.util.List getTeamAreas();
}
