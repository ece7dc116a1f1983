/*
 * Instantiates the tests package's classes: create matches a class by identity against the two
 * classes of TestsPackage.eINSTANCE and throws IllegalArgumentException for any other.
 */
package com.ibm.team.repository.internal.tests.impl;

import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.internal.tests.TestsPackage;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.impl.EFactoryImpl;

/**
 * Creates the objects of the tests package.
 */
public class TestsFactoryImpl extends EFactoryImpl {

	@Override
	public EObject create(EClass eClass) {
		// The instance is read at each call because the package's constructor makes this factory
		// before eINSTANCE is assigned.
		TestsPackage p = TestsPackage.eINSTANCE;
		if (eClass == p.getPartyDetails()) {
			return new PartyDetailsImpl(eClass);
		}
		if (eClass == p.getPartyDetailsHandle()) {
			return new PartyDetailsHandleImpl(eClass);
		}
		throw new IllegalArgumentException(NLS.bind("The class {0} is not a concrete class of this package", eClass.getName())); //$NON-NLS-1$
	}
}
