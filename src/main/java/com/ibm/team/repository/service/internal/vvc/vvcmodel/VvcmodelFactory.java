package com.ibm.team.repository.service.internal.vvc.vvcmodel;

import com.ibm.team.repository.service.internal.vvc.vvcmodel.impl.VvcmodelFactoryImpl;

import org.eclipse.emf.ecore.EFactory;

/**
 * Creates the objects of the versioned-configurations model package.
 */
public interface VvcmodelFactory extends EFactory {

	/**
	 * The package's constructor takes this instance, so it is built before the package.
	 */
	VvcmodelFactory eINSTANCE = new VvcmodelFactoryImpl();

	/**
	 * A configuration without ids: not an item of the repository until it is given them.
	 */
	Configuration createConfiguration();
}
