/*
 * Maps the result package's two model classes to their constructors. The typed create methods pass
 * the package's class object through create, so callers get an object of the right type.
 */
package com.ibm.team.fulltext.common.internal.result;

import com.ibm.team.repository.common.util.NLS;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.impl.EFactoryImpl;

/**
 * Creates the objects of the full-text result package.
 */
public class ResultFactory extends EFactoryImpl {

	/**
	 * ResultPackage's constructor hands this instance to its superclass, so it must be ready
	 * before the package is built.
	 */
	public static final ResultFactory eINSTANCE = new ResultFactory();

	@Override
	public EObject create(EClass eClass) {
		ResultPackage p = ResultPackage.eINSTANCE;
		if (eClass == p.getURIReferenceDTO()) {
			return new URIReferenceDTO(eClass);
		}
		if (eClass == p.getScoredResultDTO()) {
			return new ScoredResultDTO(eClass);
		}
		// Any other class, including one from another package, is refused.
		throw new IllegalArgumentException(NLS.bind("The class {0} is not a concrete class of this package", eClass.getName())); //$NON-NLS-1$
	}

	public URIReferenceDTO createURIReferenceDTO() {
		return (URIReferenceDTO) create(ResultPackage.eINSTANCE.getURIReferenceDTO());
	}

	public ScoredResultDTO createScoredResultDTO() {
		return (ScoredResultDTO) create(ResultPackage.eINSTANCE.getScoredResultDTO());
	}
}
