/*
 * Creates marker and marker handle objects for the markers package, picking by identity against
 * the package's two classes.
 */
package com.ibm.team.dashboard.service.markers.impl;

import com.ibm.team.dashboard.service.markers.MarkersPackage;
import com.ibm.team.repository.common.util.NLS;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.impl.EFactoryImpl;

/**
 * Creates the objects of the markers package.
 */
public class MarkersFactoryImpl extends EFactoryImpl {

	@Override
	public EObject create(EClass eClass) {
		MarkersPackage p = MarkersPackage.eINSTANCE;
		if (eClass == p.getMarker()) {
			return new MarkerImpl(eClass);
		}
		if (eClass == p.getMarkerHandle()) {
			return new MarkerHandleImpl(eClass);
		}
		// Any other class is rejected, including one from another package with the same name.
		throw new IllegalArgumentException(NLS.bind("The class {0} is not a concrete class of this package", eClass.getName())); //$NON-NLS-1$
	}
}
