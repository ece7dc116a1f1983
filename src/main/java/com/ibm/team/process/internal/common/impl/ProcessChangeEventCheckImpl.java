/*
 * Keeps the next check time of a process change event check as an EMF date feature and hands it
 * out as a JDBC Timestamp.
 */
package com.ibm.team.process.internal.common.impl;

import com.ibm.team.process.internal.common.ProcessChangeEventCheck;
import com.ibm.team.process.internal.common.ProcessPackage;
import com.ibm.team.repository.common.model.impl.AuditableImpl;

import java.sql.Timestamp;
import java.util.Date;

import org.eclipse.emf.ecore.EClass;

/**
 * A state of an item of type ProcessChangeEventCheck.
 */
public class ProcessChangeEventCheckImpl extends AuditableImpl implements ProcessChangeEventCheck {

	public ProcessChangeEventCheckImpl(EClass eClass) {
		super(eClass);
	}

	public Timestamp getNextCheckTime() {
		Date time = (Date) eGet(ProcessPackage.eINSTANCE.getProcessChangeEventCheck_NextCheckTime());
		// A stored Timestamp or null is returned as is, while a plain Date becomes a new Timestamp
		// with the same milliseconds.
		return time == null || time instanceof Timestamp ? (Timestamp) time : new Timestamp(time.getTime());
	}

	public void setNextCheckTime(Date value) {
		eSet(ProcessPackage.eINSTANCE.getProcessChangeEventCheck_NextCheckTime(), value);
	}
}
