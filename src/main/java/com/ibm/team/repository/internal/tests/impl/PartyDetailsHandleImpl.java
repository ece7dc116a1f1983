/*
 * The handle object that TestsFactoryImpl creates for the PartyDetailsHandle class. It adds only
 * the PartyDetailsHandle interface to AuditableHandleImpl.
 */
package com.ibm.team.repository.internal.tests.impl;

import com.ibm.team.repository.common.model.impl.AuditableHandleImpl;
import com.ibm.team.repository.internal.tests.PartyDetailsHandle;

import org.eclipse.emf.ecore.EClass;

/**
 * A handle to party details.
 */
public class PartyDetailsHandleImpl extends AuditableHandleImpl implements PartyDetailsHandle {

	public PartyDetailsHandleImpl(EClass eClass) {
		super(eClass);
	}
}
