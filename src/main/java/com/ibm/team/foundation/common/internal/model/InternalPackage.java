/*
 * Builds the internal EMF package in code when its single instance is created: one class,
 * AsyncParam, with one attribute, parameter, and registers the package in the global registry
 * under its namespace URI. AsyncParam's getter and setter read and write through the attribute
 * this package holds.
 */
package com.ibm.team.foundation.common.internal.model;

import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EcoreFactory;
import org.eclipse.emf.ecore.EcorePackage;
import org.eclipse.emf.ecore.impl.EPackageImpl;

/**
 * The foundation's internal model package, built in code: the parameter of an asynchronous task.
 */
public class InternalPackage extends EPackageImpl {

	public static final String eNS_URI = "com.ibm.team.foundation.internal"; //$NON-NLS-1$

	public static final InternalPackage eINSTANCE = new InternalPackage();

	private final EClass asyncParam;
	private final EAttribute asyncParamParameter;

	private InternalPackage() {
		// Ties the package to its factory, so creating AsyncParam through the package goes through
		// InternalFactory.create.
		super(eNS_URI, InternalFactory.eINSTANCE);
		setName("internal"); //$NON-NLS-1$
		setNsURI(eNS_URI);
		setNsPrefix("internal"); //$NON-NLS-1$

		asyncParam = EcoreFactory.eINSTANCE.createEClass();
		asyncParam.setName("AsyncParam"); //$NON-NLS-1$
		// Binds the EClass to the Java class that InternalFactory instantiates.
		asyncParam.setInstanceClass(AsyncParam.class);
		getEClassifiers().add(asyncParam);
		asyncParamParameter = EcoreFactory.eINSTANCE.createEAttribute();
		asyncParamParameter.setName("parameter"); //$NON-NLS-1$
		// The type EJavaObject lets the parameter hold any Java object.
		asyncParamParameter.setEType(EcorePackage.Literals.EJAVA_OBJECT);
		asyncParam.getEStructuralFeatures().add(asyncParamParameter);

		// Registered last, once the class and attribute are in place, so any lookup by the
		// namespace URI finds the package complete.
		EPackage.Registry.INSTANCE.put(eNS_URI, this);
	}

	public EClass getAsyncParam() {
		return asyncParam;
	}

	public EAttribute getAsyncParam_Parameter() {
		return asyncParamParameter;
	}
}
