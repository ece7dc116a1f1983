/*
 * Stores a project link's state as EMF features rather than in fields of its own: each getter
 * reads a feature with eGet and casts it, and each setter writes it with eSet. Most features come
 * from the accessors on the ProcessPackage singleton, while uniqueId is found by name on the
 * instance's own EClass.
 */
package com.ibm.team.process.internal.common.impl;

import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.internal.common.ProcessPackage;
import com.ibm.team.process.internal.common.ProjectLink;

import org.eclipse.emf.ecore.EClass;

/**
 * A state of an item of type ProjectLink.
 */
public class ProjectLinkImpl extends ProcessItemImpl implements ProjectLink {

	public ProjectLinkImpl(EClass eClass) {
		super(eClass);
	}

	/**
	 * A fixed type code for this item kind. ReadAccessListImpl returns 9 and TeamAreaImpl returns
	 * 2, so each state class reports its own value.
	 */
	public int getProcessItemType() {
		return 10;
	}

	public String getLinkType() {
		return (String) eGet(ProcessPackage.eINSTANCE.getProjectLink_LinkType());
	}

	public void setLinkType(String value) {
		eSet(ProcessPackage.eINSTANCE.getProjectLink_LinkType(), value);
	}

	public String getTargetUrl() {
		return (String) eGet(ProcessPackage.eINSTANCE.getProjectLink_TargetUrl());
	}

	public void setTargetUrl(String value) {
		eSet(ProcessPackage.eINSTANCE.getProjectLink_TargetUrl(), value);
	}

	public IProjectAreaHandle getProjectArea() {
		return (IProjectAreaHandle) eGet(ProcessPackage.eINSTANCE.getProjectLink_ProjectArea());
	}

	/**
	 * The area is passed through the inherited handle(value) before eSet, while the string
	 * features are stored as given.
	 */
	public void setProjectArea(IProjectAreaHandle value) {
		eSet(ProcessPackage.eINSTANCE.getProjectLink_ProjectArea(), handle(value));
	}

	public String getTargetServicesUrl() {
		return (String) eGet(ProcessPackage.eINSTANCE.getProjectLink_TargetServicesUrl());
	}

	public void setTargetServicesUrl(String value) {
		eSet(ProcessPackage.eINSTANCE.getProjectLink_TargetServicesUrl(), value);
	}

	public String getTargetConsumerRegistryUrl() {
		return (String) eGet(ProcessPackage.eINSTANCE.getProjectLink_TargetConsumerRegistryUrl());
	}

	public void setTargetConsumerRegistryUrl(String value) {
		eSet(ProcessPackage.eINSTANCE.getProjectLink_TargetConsumerRegistryUrl(), value);
	}

	/**
	 * The feature is looked up by the name "uniqueId" on eClass() instead of through a
	 * ProcessPackage accessor, so it must exist on the EClass this instance was built with.
	 */
	public String getUniqueId() {
		return (String) eGet(eClass().getEStructuralFeature("uniqueId")); //$NON-NLS-1$
	}

	public void setUniqueId(String value) {
		eSet(eClass().getEStructuralFeature("uniqueId"), value); //$NON-NLS-1$
	}
}
