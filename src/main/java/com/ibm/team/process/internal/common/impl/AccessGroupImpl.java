package com.ibm.team.process.internal.common.impl;

import com.ibm.team.process.internal.common.AccessGroup;
import com.ibm.team.process.internal.common.ProcessPackage;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.impl.AuditableImpl;

import org.eclipse.emf.ecore.EClass;

/**
 * A state of an item of type AccessGroup.
 */
public class AccessGroupImpl extends AuditableImpl implements AccessGroup {

	public AccessGroupImpl(EClass eClass) {
		super(eClass);
	}

	public String getName() {
		return (String) eGet(ProcessPackage.eINSTANCE.getAccessGroup_Name());
	}

	public void setName(String value) {
		eSet(ProcessPackage.eINSTANCE.getAccessGroup_Name(), value);
	}

	public UUID getGroupContextId() {
		return (UUID) eGet(ProcessPackage.eINSTANCE.getAccessGroup_GroupContextId());
	}

	public void setGroupContextId(UUID value) {
		eSet(ProcessPackage.eINSTANCE.getAccessGroup_GroupContextId(), value);
	}
}
