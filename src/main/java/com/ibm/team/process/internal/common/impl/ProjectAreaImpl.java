/*
 * Holds the state of a project area, the top process area, which is also its own project area.
 * Beyond the process area state it keeps the process definition, development lines, iteration
 * types, project links and read-access list as handles. It also keeps provider and consumer links
 * for sharing a process, visibility flags, a locale and a map of boolean extensions. Some features
 * are reached through ProcessPackage accessors and others by name lookup on this object's EClass.
 * getTeamAreas reads through a TeamAreaHierarchy built from this state on each call.
 */
package com.ibm.team.process.internal.common.impl;

import com.ibm.team.process.internal.common.ProcessDescription;

import com.ibm.team.process.internal.common.IProcessProviderCacheItemHandle;

import com.ibm.team.process.common.IDevelopmentLineHandle;
import com.ibm.team.process.common.IIterationTypeHandle;
import com.ibm.team.process.common.IProcessDefinitionHandle;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.common.IProjectLinkHandle;
import com.ibm.team.process.common.IReadAccessListHandle;
import com.ibm.team.process.common.ITeamAreaHierarchy;
import com.ibm.team.process.internal.common.ProcessPackage;
import com.ibm.team.process.internal.common.RemoteProcessConsumerEntry;
import com.ibm.team.process.internal.common.ProjectArea;
import com.ibm.team.process.internal.common.util.TeamAreaHierarchy;
import com.ibm.team.repository.common.UUID;

import java.util.List;
import java.util.Map;

import org.eclipse.emf.ecore.EClass;

/**
 * A state of a project area.
 */
public class ProjectAreaImpl extends ProcessAreaImpl implements ProjectArea {

	/**
	 * The boolean extension that marks a consumer of its provider's process that changes it locally.
	 */
	private static final String DELTA_CONSUMER = "com.ibm.team.process.internal.deltaconsumer"; //$NON-NLS-1$

	public ProjectAreaImpl(EClass eClass) {
		super(eClass);
	}

	public int getProcessItemType() {
		// Type code that sets project areas apart from the other process item classes here.
		return 1;
	}

	/**
	 * A project area is the project area of itself, so queries over process areas find it by it.
	 */
	@Override
	public void setItemId(UUID value) {
		// Sets the item id first, then points the ProcessArea project area feature at a handle
		// built from that same id. The area thus refers to itself, and getProjectArea returns its
		// own handle.
		super.setItemId(value);
		eSet(ProcessPackage.eINSTANCE.getProcessArea_ProjectArea(), ITEM_TYPE.createItemHandle(value, null));
	}

	public ITeamAreaHierarchy getTeamAreaHierarchy() {
		// Builds a new TeamAreaHierarchy over this state on every call; getTeamAreas relies on it.
		return new TeamAreaHierarchy(this);
	}

	public List getTeamAreas() {
		return getTeamAreaHierarchy().getTeamAreas();
	}

	public String getOwningApplicationKey() {
		return (String) eGet(ProcessPackage.eINSTANCE.getProjectArea_OwningApplicationKey());
	}

	public void setOwningApplicationKey(String value) {
		eSet(ProcessPackage.eINSTANCE.getProjectArea_OwningApplicationKey(), value);
	}

	public boolean isInitialized() {
		return ((Boolean) eGet(ProcessPackage.eINSTANCE.getProjectArea_Initialized())).booleanValue();
	}

	public void setInitialized(boolean value) {
		eSet(ProcessPackage.eINSTANCE.getProjectArea_Initialized(), Boolean.valueOf(value));
	}

	public IProcessDefinitionHandle getProcessDefinition() {
		return (IProcessDefinitionHandle) eGet(ProcessPackage.eINSTANCE.getProjectArea_ProcessDefinition());
	}

	public void setProcessDefinition(IProcessDefinitionHandle value) {
		// A full-state definition is stored as a handle to its id, while null and handles go in
		// unchanged.
		eSet(ProcessPackage.eINSTANCE.getProjectArea_ProcessDefinition(), handle(value));
	}

	public IDevelopmentLineHandle[] getDevelopmentLines() {
		List<?> values = (List<?>) eGet(ProcessPackage.eINSTANCE.getProjectArea_DevelopmentLines());
		// An array copy of the live list, empty when there are no development lines.
		return values.toArray(new IDevelopmentLineHandle[values.size()]);
	}

	public void addDevelopmentLine(IDevelopmentLineHandle value) {
		addHandle(ProcessPackage.eINSTANCE.getProjectArea_DevelopmentLines(), value);
	}

	public void removeDevelopmentLine(IDevelopmentLineHandle value) {
		removeHandle(ProcessPackage.eINSTANCE.getProjectArea_DevelopmentLines(), value);
	}

	public void setDevelopmentLines(IDevelopmentLineHandle[] value) {
		// Replaces the whole list; repeated ids in the array keep one handle each, and full items
		// become handles.
		setHandles(ProcessPackage.eINSTANCE.getProjectArea_DevelopmentLines(), value);
	}

	public IDevelopmentLineHandle getProjectDevelopmentLine() {
		return (IDevelopmentLineHandle) eGet(ProcessPackage.eINSTANCE.getProjectArea_ProjectDevelopmentLine());
	}

	public void setProjectDevelopmentLine(IDevelopmentLineHandle value) {
		eSet(ProcessPackage.eINSTANCE.getProjectArea_ProjectDevelopmentLine(), handle(value));
	}

	public IIterationTypeHandle[] getIterationTypes() {
		List<?> values = (List<?>) eGet(ProcessPackage.eINSTANCE.getProjectArea_IterationTypes());
		return values.toArray(new IIterationTypeHandle[values.size()]);
	}

	public void addIterationType(IIterationTypeHandle value) {
		addHandle(ProcessPackage.eINSTANCE.getProjectArea_IterationTypes(), value);
	}

	public void removeIterationType(IIterationTypeHandle value) {
		removeHandle(ProcessPackage.eINSTANCE.getProjectArea_IterationTypes(), value);
	}

	public IProjectLinkHandle[] getProjectLinks() {
		List<?> values = (List<?>) eGet(ProcessPackage.eINSTANCE.getProjectArea_ProjectLinks());
		return values.toArray(new IProjectLinkHandle[values.size()]);
	}

	public void addProjectLink(IProjectLinkHandle value) {
		addHandle(ProcessPackage.eINSTANCE.getProjectArea_ProjectLinks(), value);
	}

	public void removeProjectLink(IProjectLinkHandle value) {
		removeHandle(ProcessPackage.eINSTANCE.getProjectArea_ProjectLinks(), value);
	}

	public IReadAccessListHandle getReadAccessList() {
		return (IReadAccessListHandle) eGet(ProcessPackage.eINSTANCE.getProjectArea_ReadAccessList());
	}

	public void setReadAccessList(IReadAccessListHandle value) {
		eSet(ProcessPackage.eINSTANCE.getProjectArea_ReadAccessList(), handle(value));
	}

	public IProjectAreaHandle getProcessProvider() {
		return (IProjectAreaHandle) eGet(ProcessPackage.eINSTANCE.getProjectArea_InternalProcessProvider());
	}

	public void setProcessProvider(IProjectAreaHandle value) {
		eSet(ProcessPackage.eINSTANCE.getProjectArea_InternalProcessProvider(), handle(value));
	}

	public IProcessProviderCacheItemHandle getRemoteProcessProvider() {
		// Found by name on this object's EClass instead of through ProcessPackage; the stored
		// value is a handle to a cache item.
		return (IProcessProviderCacheItemHandle) eGet(eClass().getEStructuralFeature("remoteProcessProvider")); //$NON-NLS-1$
	}

	public void setRemoteProcessProvider(IProcessProviderCacheItemHandle value) {
		eSet(eClass().getEStructuralFeature("remoteProcessProvider"), handle(value)); //$NON-NLS-1$
	}

	public ProcessDescription getInternalProcessDescription() {
		// Stored as given, not reduced to a handle; getProcessSummary in ProcessAreaImpl reads its
		// summary.
		return (ProcessDescription) eGet(eClass().getEStructuralFeature("processDescription")); //$NON-NLS-1$
	}

	public void setInternalProcessDescription(ProcessDescription value) {
		eSet(eClass().getEStructuralFeature("processDescription"), value); //$NON-NLS-1$
	}

	public void removeRemoteProcessConsumers() {
		// Clears the live consumer list in place, removing every RemoteProcessConsumerEntry.
		getRemoteProcessConsumers().clear();
	}

	public List getRemoteProcessConsumers() {
		// The live EMF list, so adding to or removing from it changes this state directly, as
		// addRemoteProcessConsumer and removeRemoteProcessConsumers do.
		return (List) eGet(eClass().getEStructuralFeature("remoteProcessConsumers")); //$NON-NLS-1$
	}

	public void addRemoteProcessConsumer(RemoteProcessConsumerEntry consumer) {
		getRemoteProcessConsumers().add(consumer);
	}

	public String getRemoteProcessProviderUrl() {
		return (String) eGet(ProcessPackage.eINSTANCE.getProjectArea_RemoteProcessProviderUrl());
	}

	public void setRemoteProcessProviderUrl(String value) {
		eSet(ProcessPackage.eINSTANCE.getProjectArea_RemoteProcessProviderUrl(), value);
	}

	public boolean isInternalIsProcessProvider() {
		return ((Boolean) eGet(ProcessPackage.eINSTANCE.getProjectArea_InternalIsProcessProvider())).booleanValue();
	}

	public void setInternalIsProcessProvider(boolean value) {
		eSet(ProcessPackage.eINSTANCE.getProjectArea_InternalIsProcessProvider(), Boolean.valueOf(value));
	}

	public String getLocale() {
		return (String) eGet(ProcessPackage.eINSTANCE.getProjectArea_Locale());
	}

	public void setLocale(String value) {
		eSet(ProcessPackage.eINSTANCE.getProjectArea_Locale(), value);
	}

	public boolean isProcessProvider() {
		// Alias of the internal flag; both names read and write the same feature.
		return isInternalIsProcessProvider();
	}

	public void setIsProcessProvider(boolean value) {
		setInternalIsProcessProvider(value);
	}

	@SuppressWarnings("unchecked")
	public void setIsLocalConsumerWithDelta(boolean value) {
		// true puts Boolean.TRUE under the delta consumer key, and false removes the key instead
		// of storing FALSE, so the entry exists only while the flag is set. When the feature does
		// not hold an EMap, map() returns a read-only copy and both calls throw
		// UnsupportedOperationException.
		if (value) {
			getBooleanExtensions().put(DELTA_CONSUMER, Boolean.TRUE);
		} else {
			getBooleanExtensions().remove(DELTA_CONSUMER);
		}
	}

	/**
	 * Public, visible to members and visible to access list are three separate features, so
	 * setting one leaves the others unchanged.
	 */
	public boolean isInternalPublic() {
		return ((Boolean) eGet(ProcessPackage.eINSTANCE.getProjectArea_InternalPublic())).booleanValue();
	}

	public void setInternalPublic(boolean value) {
		eSet(ProcessPackage.eINSTANCE.getProjectArea_InternalPublic(), Boolean.valueOf(value));
	}

	public boolean isInternalVisibleToMembers() {
		return ((Boolean) eGet(ProcessPackage.eINSTANCE.getProjectArea_InternalVisibleToMembers())).booleanValue();
	}

	public void setInternalVisibleToMembers(boolean value) {
		eSet(ProcessPackage.eINSTANCE.getProjectArea_InternalVisibleToMembers(), Boolean.valueOf(value));
	}

	public boolean isInternalVisibleToAccessList() {
		return ((Boolean) eGet(ProcessPackage.eINSTANCE.getProjectArea_InternalVisibleToAccessList())).booleanValue();
	}

	public void setInternalVisibleToAccessList(boolean value) {
		eSet(ProcessPackage.eINSTANCE.getProjectArea_InternalVisibleToAccessList(), Boolean.valueOf(value));
	}

	public Map getBooleanExtensions() {
		// The live map when the feature holds an EMap, else a read-only copy built from its
		// entries.
		return map(ProcessPackage.eINSTANCE.getProjectArea_BooleanExtensions());
	}
}
