/*
 * Declares the factory for the advice package's report info, configuration element and process
 * extension data objects, with one shared instance, built from AdviceFactoryImpl, that the advice
 * package hands to its superclass.
 */
package com.ibm.team.process.internal.common.advice;

import com.ibm.team.process.internal.common.advice.impl.AdviceFactoryImpl;
import com.ibm.team.process.internal.common.service.IProcessExtensionData;

import org.eclipse.emf.ecore.EFactory;

/**
 * Creates the objects of the advice package.
 */
public interface AdviceFactory extends EFactory {

	AdviceFactory eINSTANCE = new AdviceFactoryImpl();

	ReportInfo createReportInfo();

	ConfigurationElement createConfigurationElement();

	IProcessExtensionData createProcessExtensionData();
}
