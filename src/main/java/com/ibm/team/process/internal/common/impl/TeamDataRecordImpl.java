/*
 * Holds a contributor, a key and two string values as EMF features. Each is read with eGet and a
 * cast and written with eSet, through the TeamDataRecord accessors on ProcessPackage.
 */
package com.ibm.team.process.internal.common.impl;

import com.ibm.team.process.internal.common.ProcessPackage;
import com.ibm.team.process.internal.common.TeamDataRecord;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.model.impl.ModelObjectImpl;

import org.eclipse.emf.ecore.EClass;

/**
 * One value of a member of a process area.
 */
public class TeamDataRecordImpl extends ModelObjectImpl implements TeamDataRecord {

	public TeamDataRecordImpl(EClass eClass) {
		super(eClass);
	}

	public IContributorHandle getContributor() {
		return (IContributorHandle) eGet(ProcessPackage.eINSTANCE.getTeamDataRecord_Contributor());
	}

	/**
	 * The contributor handle is stored as given, unlike the setProjectArea methods of
	 * ReadAccessListImpl and ProjectLinkImpl, which pass their handle through handle(value) first.
	 */
	public void setContributor(IContributorHandle value) {
		eSet(ProcessPackage.eINSTANCE.getTeamDataRecord_Contributor(), value);
	}

	public String getKey() {
		return (String) eGet(ProcessPackage.eINSTANCE.getTeamDataRecord_Key());
	}

	public void setKey(String value) {
		eSet(ProcessPackage.eINSTANCE.getTeamDataRecord_Key(), value);
	}

	public String getValue() {
		return (String) eGet(ProcessPackage.eINSTANCE.getTeamDataRecord_Value());
	}

	public void setValue(String value) {
		eSet(ProcessPackage.eINSTANCE.getTeamDataRecord_Value(), value);
	}

	/**
	 * Value2 is a separate feature from value, so setting one does not change the other.
	 */
	public String getValue2() {
		return (String) eGet(ProcessPackage.eINSTANCE.getTeamDataRecord_Value2());
	}

	public void setValue2(String value) {
		eSet(ProcessPackage.eINSTANCE.getTeamDataRecord_Value2(), value);
	}
}
