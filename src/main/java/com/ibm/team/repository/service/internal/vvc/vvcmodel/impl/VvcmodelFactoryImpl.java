/*
 * Creates instances of the four model classes and turns configuration type literals back into enum
 * constants. The classes are matched by identity against the package's EClass objects.
 */
package com.ibm.team.repository.service.internal.vvc.vvcmodel.impl;

import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.Configuration;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.ConfigurationType;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.VvcmodelFactory;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.VvcmodelPackage;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EDataType;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.impl.EFactoryImpl;

/**
 * Creates the objects of the versioned-configurations package.
 */
public class VvcmodelFactoryImpl extends EFactoryImpl implements VvcmodelFactory {

	@Override
	public EObject create(EClass eClass) {
		// The package is reached through its singleton, so these comparisons are made against the
		// same EClass objects the package built.
		VvcmodelPackage p = VvcmodelPackage.eINSTANCE;
		if (eClass == p.getConfiguration()) {
			return new ConfigurationImpl(eClass);
		}
		if (eClass == p.getConfigurationHandle()) {
			return new ConfigurationHandleImpl(eClass);
		}
		if (eClass == p.getVersion()) {
			return new VersionImpl(eClass);
		}
		if (eClass == p.getVersionHandle()) {
			return new VersionHandleImpl(eClass);
		}
		// Any other class is rejected, including one of the same name from another package,
		// because the checks above compare by identity.
		throw new IllegalArgumentException(NLS.bind("The class {0} is not a concrete class of this package", eClass.getName())); //$NON-NLS-1$
	}

	/**
	 * A configuration type is read from its literal as the enumeration's constant.
	 */
	@Override
	public Object createFromString(EDataType eDataType, String initialValue) {
		// Only the ConfigurationType data type is handled here; every other data type goes to
		// EMF's default conversion.
		if (eDataType.getInstanceClass() == ConfigurationType.class) {
			// A literal with no matching constant, such as "branch", gives null rather than an
			// exception.
			return ConfigurationType.get(initialValue);
		}
		return super.createFromString(eDataType, initialValue);
	}

	public Configuration createConfiguration() {
		// The cast holds because create returns a ConfigurationImpl for this class.
		return (Configuration) create(VvcmodelPackage.eINSTANCE.getConfiguration());
	}
}
