/*
 * The item object that TestsFactoryImpl creates for the PartyDetails class. It adds only the
 * PartyDetails interface to AuditableImpl.
 */
package com.ibm.team.repository.internal.tests.impl;

import com.ibm.team.repository.common.model.impl.AuditableImpl;
import com.ibm.team.repository.internal.tests.PartyDetails;

import org.eclipse.emf.ecore.EClass;

/**
 * A state of party details.
 */
public class PartyDetailsImpl extends AuditableImpl implements PartyDetails {

	public PartyDetailsImpl(EClass eClass) {
		super(eClass);
	}
}
