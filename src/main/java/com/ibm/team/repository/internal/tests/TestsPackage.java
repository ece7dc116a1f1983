/*
 * Builds the tests model package in code, once, as eINSTANCE. Its constructor passes a
 * TestsFactoryImpl to the superclass, creates the handle class and then the item class on the
 * repository package's auditable classes, and registers the package under its URI. The factory
 * picks what to instantiate by comparing a class against this instance's getters.
 */
package com.ibm.team.repository.internal.tests;

import com.ibm.team.repository.common.model.ModelPackage;
import com.ibm.team.repository.common.model.RepositoryPackage;
import com.ibm.team.repository.internal.tests.impl.TestsFactoryImpl;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EPackage;

/**
 * The model package of the repository's tests, built in code: the party details, an auditable
 * item, with its handle class.
 */
public class TestsPackage extends ModelPackage {

	public static final String eNS_URI = "com.ibm.team.repository.tests"; //$NON-NLS-1$

	public static final TestsPackage eINSTANCE = new TestsPackage();

	private final EClass partyDetailsHandle;
	private final EClass partyDetails;

	private TestsPackage() {
		super(eNS_URI, new TestsFactoryImpl());
		setName("tests"); //$NON-NLS-1$
		setNsURI(eNS_URI);
		setNsPrefix("tests"); //$NON-NLS-1$

		RepositoryPackage repository = RepositoryPackage.eINSTANCE;
		partyDetailsHandle = createEClass("PartyDetailsHandle", PartyDetailsHandle.class, repository.getAuditableHandle()); //$NON-NLS-1$
		// This takes partyDetailsHandle as an argument, so the handle class must be created on the
		// line before.
		partyDetails = createEClass("PartyDetails", PartyDetails.class, repository.getAuditable(), partyDetailsHandle); //$NON-NLS-1$

		EPackage.Registry.INSTANCE.put(eNS_URI, this);
	}

	public EClass getPartyDetailsHandle() {
		return partyDetailsHandle;
	}

	public EClass getPartyDetails() {
		return partyDetails;
	}
}
