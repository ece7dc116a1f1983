/*
 * Holds the state of a process definition, a process container with a process id, a unique process
 * id and an owning application key. Each is a string EMF feature read and written as is.
 */
package com.ibm.team.process.internal.common.impl;

import com.ibm.team.process.internal.common.ProcessDefinition;
import com.ibm.team.process.internal.common.ProcessPackage;

import org.eclipse.emf.ecore.EClass;

/**
 * A state of an item of type ProcessDefinition.
 */
public class ProcessDefinitionImpl extends ProcessContainerImpl implements ProcessDefinition {

	public ProcessDefinitionImpl(EClass eClass) {
		super(eClass);
	}

	public int getProcessItemType() {
		// Type code that sets process definitions apart from the other process item classes here.
		return 3;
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
}
