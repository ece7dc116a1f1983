/*
 * Creates objects of the internal package through one shared instance; AsyncParam is the only
 * class it builds, and any other class throws.
 */
package com.ibm.team.foundation.common.internal.model;

import com.ibm.team.repository.common.util.NLS;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.impl.EFactoryImpl;

/**
 * Creates the objects of the foundation's internal package.
 */
public class InternalFactory extends EFactoryImpl {

	public static final InternalFactory eINSTANCE = new InternalFactory();

	@Override
	public EObject create(EClass eClass) {
		// Compared by identity with the package's own EClass, so an EClass of the same name from
		// elsewhere is rejected.
		if (eClass == InternalPackage.eINSTANCE.getAsyncParam()) {
			return new AsyncParam(eClass);
		}
		throw new IllegalArgumentException(NLS.bind("The class {0} is not a concrete class of this package", eClass.getName())); //$NON-NLS-1$
	}

	public AsyncParam createAsyncParam() {
		// The cast holds because create returns an AsyncParam for exactly this class.
		return (AsyncParam) create(InternalPackage.eINSTANCE.getAsyncParam());
	}
}
