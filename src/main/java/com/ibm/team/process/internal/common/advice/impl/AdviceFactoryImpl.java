/*
 * Builds advice model objects from their EClass, choosing the implementation class by comparing
 * the requested EClass by identity against each class of AdvicePackage.eINSTANCE. Map entry
 * classes go to EMF's default creation, and any EClass with no branch here becomes a plain
 * ModelObjectImpl. The typed create methods below route through create, so their casts hold only
 * while the dispatch keeps mapping each class to an implementation of the cast type.
 */
package com.ibm.team.process.internal.common.advice.impl;

import com.ibm.team.process.internal.common.advice.AdviceFactory;
import com.ibm.team.process.internal.common.advice.AdvicePackage;
import com.ibm.team.process.internal.common.advice.ConfigurationElement;
import com.ibm.team.process.internal.common.advice.ReportInfo;
import com.ibm.team.process.internal.common.service.IProcessExtensionData;
import com.ibm.team.repository.common.model.impl.ModelObjectImpl;

import java.util.Map;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.impl.EFactoryImpl;

/**
 * Creates the objects of the advice package, each class with its own implementation; map entries
 * are EMF's own.
 */
public class AdviceFactoryImpl extends EFactoryImpl implements AdviceFactory {

	@Override
	public EObject create(EClass eClass) {
		// Tested before the package lookups so that map entry classes, such as those backing an
		// EMap attribute, keep EMF's standard entry implementation instead of falling to the
		// generic object at the end.
		if (eClass.getInstanceClass() == Map.Entry.class) {
			return super.create(eClass);
		}
		AdvicePackage p = AdvicePackage.eINSTANCE;
		if (eClass == p.getProcessReport()) {
			return new ProcessReportImpl(eClass);
		}
		if (eClass == p.getOperationReport()) {
			return new OperationReportImpl(eClass);
		}
		if (eClass == p.getReportInfo()) {
			return new ReportInfoImpl(eClass);
		}
		if (eClass == p.getItemsResponse()) {
			return new ItemsResponseImpl(eClass);
		}
		if (eClass == p.getObjectsResponse()) {
			return new ObjectsResponseImpl(eClass);
		}
		if (eClass == p.getItemChangeReport()) {
			return new ItemChangeReportImpl(eClass);
		}
		if (eClass == p.getConfigurationElement()) {
			return new ConfigurationElementImpl(eClass);
		}
		if (eClass == p.getOperationAreaInfo()) {
			return new OperationAreaInfoImpl(eClass);
		}
		if (eClass == p.getOperationConfigurationInfo()) {
			return new OperationConfigurationInfoImpl(eClass);
		}
		if (eClass == p.getProcessExtensionData()) {
			return new ProcessExtensionDataImpl(eClass);
		}
		// Fallback for every other EClass: a generic model object with no typed accessors.
		return new ModelObjectImpl(eClass);
	}

	public ReportInfo createReportInfo() {
		return (ReportInfo) create(AdvicePackage.eINSTANCE.getReportInfo());
	}

	public ConfigurationElement createConfigurationElement() {
		return (ConfigurationElement) create(AdvicePackage.eINSTANCE.getConfigurationElement());
	}

	public IProcessExtensionData createProcessExtensionData() {
		return (IProcessExtensionData) create(AdvicePackage.eINSTANCE.getProcessExtensionData());
	}
}
