/*
 * Creates the objects of ReportsPackage by comparing the requested EClass with the package's
 * classes: three get their own implementation, any other concrete class of the package a plain
 * SimpleItemHandleImpl, and anything else an IllegalArgumentException naming the class.
 */
package com.ibm.team.reports.common.internal.impl;

import com.ibm.team.reports.common.internal.ReportsPackage;
import com.ibm.team.repository.common.model.impl.SimpleItemHandleImpl;
import com.ibm.team.repository.common.util.NLS;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.impl.EFactoryImpl;

/**
 * Creates the objects of the reports package: its items, and the generic handles of them.
 */
public class ReportsFactoryImpl extends EFactoryImpl {

	@Override
	public EObject create(EClass eClass) {
		ReportsPackage p = ReportsPackage.eINSTANCE;
		if (eClass == p.getStorageNode()) {
			return new StorageNodeImpl(eClass);
		}
		if (eClass == p.getReportQueryDescriptor()) {
			return new ReportQueryDescriptorImpl(eClass);
		}
		if (eClass == p.getReportDescriptorHandle()) {
			return new ReportDescriptorHandleImpl(eClass);
		}
		// Checked after the three classes above so that they keep their own implementations.
		if (eClass.getEPackage() == p && !eClass.isAbstract()) {
			return new SimpleItemHandleImpl(eClass);
		}
		throw new IllegalArgumentException(NLS.bind("The class {0} is not a concrete class of this package", eClass.getName())); //$NON-NLS-1$
	}
}
