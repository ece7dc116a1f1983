package com.ibm.team.process.internal.common.impl;

import com.ibm.team.process.common.IDescription;
import com.ibm.team.process.internal.common.ProcessDefinition;
import com.ibm.team.process.internal.common.ProcessPackage;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.util.EcoreUtil;

/**
 * A state of an item of type ProcessDefinition.
 */
public class ProcessDefinitionImpl extends ProcessContainerImpl implements ProcessDefinition {

	public ProcessDefinitionImpl(EClass eClass) {
		super(eClass);
	}

	public int getProcessItemType() {
		return 3;
	}

	public String getName() {
		return (String) eGet(ProcessPackage.eINSTANCE.getProcessDefinition_Name());
	}

	public void setName(String value) {
		eSet(ProcessPackage.eINSTANCE.getProcessDefinition_Name(), value);
	}

	public String getProcessId() {
		return (String) eGet(ProcessPackage.eINSTANCE.getProcessDefinition_ProcessId());
	}

	public void setProcessId(String value) {
		eSet(ProcessPackage.eINSTANCE.getProcessDefinition_ProcessId(), value);
	}

	public String getUniqueProcessId() {
		return (String) eGet(ProcessPackage.eINSTANCE.getProcessDefinition_UniqueProcessId());
	}

	public void setUniqueProcessId(String value) {
		eSet(ProcessPackage.eINSTANCE.getProcessDefinition_UniqueProcessId(), value);
	}

	public String getOwningApplicationKey() {
		return (String) eGet(ProcessPackage.eINSTANCE.getProcessDefinition_OwningApplicationKey());
	}

	public void setOwningApplicationKey(String value) {
		eSet(ProcessPackage.eINSTANCE.getProcessDefinition_OwningApplicationKey(), value);
	}

	/**
	 * A changeable copy without a description is given an empty one.
	 */
	public IDescription getDescription() {
		IDescription description = (IDescription) eGet(ProcessPackage.eINSTANCE.getProcessDefinition_Description());
		if (description == null && !isImmutable()) {
			description = (IDescription) EcoreUtil.create(ProcessPackage.eINSTANCE.getProcessDescription());
			eSet(ProcessPackage.eINSTANCE.getProcessDefinition_Description(), description);
		}
		return description;
	}
}
