package com.ibm.team.process.internal.common.impl;

import com.ibm.team.process.common.ITeamAreaHandle;
import com.ibm.team.repository.common.model.impl.AuditableHandleImpl;

import org.eclipse.emf.ecore.EClass;

/**
 * A handle to an item of type TeamArea.
 */
public class TeamAreaHandleImpl extends AuditableHandleImpl implements ITeamAreaHandle {

	/**
	 * No state of its own; the EClass goes straight to the auditable handle base.
	 */
	public TeamAreaHandleImpl(EClass eClass) {
		super(eClass);
	}
}
