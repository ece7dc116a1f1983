package com.ibm.team.process.internal.common.impl;

import com.ibm.team.process.internal.common.ProcessChangeEventCheck;
import com.ibm.team.process.internal.common.ProcessPackage;
import com.ibm.team.repository.common.model.impl.AuditableImpl;

import java.util.Date;

import org.eclipse.emf.ecore.EClass;

/**
 * A state of an item of type ProcessChangeEventCheck.
 */
public class ProcessChangeEventCheckImpl extends AuditableImpl implements ProcessChangeEventCheck {

	public ProcessChangeEventCheckImpl(EClass eClass) {
		super(eClass);
	}

	public Date getNextCheckTime() {
		return (Date) eGet(ProcessPackage.eINSTANCE.getProcessChangeEventCheck_NextCheckTime());
	}

	public void setNextCheckTime(Date value) {
		eSet(ProcessPackage.eINSTANCE.getProcessChangeEventCheck_NextCheckTime(), value);
	}
}
