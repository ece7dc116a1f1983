/*
 * Holds a team area as a REST transfer object whose values live in EMF features, not Java fields.
 * Every getter and setter looks the feature up by name in the instance's EClass and then calls
 * eGet or eSet, so each name string must match a feature declared there. Scalar values are stored
 * as objects and cast on read, and the boolean is unboxed. Related objects are held as other DTOs
 * (a process definition, a process area hierarchy and a development line), so one TeamAreaDTO can
 * carry a whole subtree for the web UI.
 */
package com.ibm.team.process.internal.common.rest;

import java.sql.Timestamp;
import java.util.List;

import com.ibm.team.repository.common.model.impl.ModelObjectImpl;

import org.eclipse.emf.ecore.EClass;

/**
 * A REST transfer object of the process web UI; each value is one feature of its EClass in
 * RestPackage.
 */
public class TeamAreaDTO extends ModelObjectImpl {

	/**
	 * Protected, so instances come from subclasses or code in this package, which must pass the
	 * EClass that declares the features read below.
	 */
	protected TeamAreaDTO(EClass eClass) {
		super(eClass);
	}

	public String getItemId() {
		return (String) eGet(eClass().getEStructuralFeature("itemId")); //$NON-NLS-1$
	}

	public void setItemId(String value) {
		eSet(eClass().getEStructuralFeature("itemId"), value); //$NON-NLS-1$
	}

	public String getStateId() {
		return (String) eGet(eClass().getEStructuralFeature("stateId")); //$NON-NLS-1$
	}

	public void setStateId(String value) {
		eSet(eClass().getEStructuralFeature("stateId"), value); //$NON-NLS-1$
	}

	public String getName() {
		return (String) eGet(eClass().getEStructuralFeature("name")); //$NON-NLS-1$
	}

	public void setName(String value) {
		eSet(eClass().getEStructuralFeature("name"), value); //$NON-NLS-1$
	}

	public String getSummary() {
		return (String) eGet(eClass().getEStructuralFeature("summary")); //$NON-NLS-1$
	}

	public void setSummary(String value) {
		eSet(eClass().getEStructuralFeature("summary"), value); //$NON-NLS-1$
	}

	public String getDescription() {
		return (String) eGet(eClass().getEStructuralFeature("description")); //$NON-NLS-1$
	}

	public void setDescription(String value) {
		eSet(eClass().getEStructuralFeature("description"), value); //$NON-NLS-1$
	}

	public Timestamp getAccessTime() {
		return (Timestamp) eGet(eClass().getEStructuralFeature("accessTime")); //$NON-NLS-1$
	}

	public void setAccessTime(Timestamp value) {
		eSet(eClass().getEStructuralFeature("accessTime"), value); //$NON-NLS-1$
	}

	/**
	 * The stored Boolean is unboxed, so a null value in the feature makes this throw
	 * NullPointerException; setArchived always stores a non-null Boolean.
	 */
	public boolean isArchived() {
		return ((Boolean) eGet(eClass().getEStructuralFeature("archived"))).booleanValue(); //$NON-NLS-1$
	}

	public void setArchived(boolean value) {
		eSet(eClass().getEStructuralFeature("archived"), Boolean.valueOf(value)); //$NON-NLS-1$
	}

	public String getLicenseInformation() {
		return (String) eGet(eClass().getEStructuralFeature("licenseInformation")); //$NON-NLS-1$
	}

	public void setLicenseInformation(String value) {
		eSet(eClass().getEStructuralFeature("licenseInformation"), value); //$NON-NLS-1$
	}

	public String getContentPath() {
		return (String) eGet(eClass().getEStructuralFeature("contentPath")); //$NON-NLS-1$
	}

	public void setContentPath(String value) {
		eSet(eClass().getEStructuralFeature("contentPath"), value); //$NON-NLS-1$
	}

	/**
	 * The cast assumes the feature holds a ProcessDefinitionDTO or null; any other stored type
	 * fails with ClassCastException.
	 */
	public ProcessDefinitionDTO getProcessDTO() {
		return (ProcessDefinitionDTO) eGet(eClass().getEStructuralFeature("processDTO")); //$NON-NLS-1$
	}

	public void setProcessDTO(ProcessDefinitionDTO value) {
		eSet(eClass().getEStructuralFeature("processDTO"), value); //$NON-NLS-1$
	}

	public ProcessAreaDTO getProcessHierarchy() {
		return (ProcessAreaDTO) eGet(eClass().getEStructuralFeature("processHierarchy")); //$NON-NLS-1$
	}

	public void setProcessHierarchy(ProcessAreaDTO value) {
		eSet(eClass().getEStructuralFeature("processHierarchy"), value); //$NON-NLS-1$
	}

	public DevelopmentLineDTO getDevelopmentLine() {
		return (DevelopmentLineDTO) eGet(eClass().getEStructuralFeature("developmentLine")); //$NON-NLS-1$
	}

	public void setDevelopmentLine(DevelopmentLineDTO value) {
		eSet(eClass().getEStructuralFeature("developmentLine"), value); //$NON-NLS-1$
	}

	/**
	 * memberIds, members and admins are raw Lists with no setter in this class, so callers cast
	 * each element themselves.
	 */
	public List getMemberIds() {
		return (List) eGet(eClass().getEStructuralFeature("memberIds")); //$NON-NLS-1$
	}

	public List getMembers() {
		return (List) eGet(eClass().getEStructuralFeature("members")); //$NON-NLS-1$
	}

	public List getAdmins() {
		return (List) eGet(eClass().getEStructuralFeature("admins")); //$NON-NLS-1$
	}

	public String getResultToken() {
		return (String) eGet(eClass().getEStructuralFeature("resultToken")); //$NON-NLS-1$
	}

	public void setResultToken(String value) {
		eSet(eClass().getEStructuralFeature("resultToken"), value); //$NON-NLS-1$
	}

}
