package com.ibm.team.repository.common.model;

import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EClassifier;
import org.eclipse.emf.ecore.EFactory;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EcoreFactory;
import org.eclipse.emf.ecore.ETypedElement;
import org.eclipse.emf.ecore.impl.EPackageImpl;

/**
 * A model package built in code: the model packages add their classes, attributes and references
 * through these.
 */
public abstract class ModelPackage extends EPackageImpl {

	protected ModelPackage(String nsURI, EFactory factory) {
		super(nsURI, factory);
	}

	/**
	 * A class of this package; without an instance class, its instances are dynamic.
	 */
	protected EClass createEClass(String name, Class<?> instanceClass, EClass... superTypes) {
		// Each class is added to this package, so getEClassifier finds it by name. Names must
		// therefore differ within a package.
		EClass eClass = EcoreFactory.eINSTANCE.createEClass();
		eClass.setName(name);
		if (instanceClass != null) {
			// With null, no instance class is set and the class's objects are dynamic.
			eClass.setInstanceClass(instanceClass);
		}
		for (EClass superType : superTypes) {
			// Supertypes keep the given order, which decides the order, and so the ids, of
			// inherited features.
			eClass.getESuperTypes().add(superType);
		}
		getEClassifiers().add(eClass);
		return eClass;
	}

	protected static EAttribute createEAttribute(EClass owner, String name, EClassifier type, boolean isMany) {
		EAttribute attribute = EcoreFactory.eINSTANCE.createEAttribute();
		attribute.setName(name);
		attribute.setEType(type);
		if (isMany) {
			// Many-valued means an unbounded upper bound. Otherwise the default upper bound of one
			// applies.
			attribute.setUpperBound(ETypedElement.UNBOUNDED_MULTIPLICITY);
		}
		owner.getEStructuralFeatures().add(attribute);
		return attribute;
	}

	/**
	 * A reference that names its target directly, without proxies.
	 */
	protected static EReference createEReference(EClass owner, String name, EClass type, boolean isContainment, boolean isMany) {
		EReference reference = EcoreFactory.eINSTANCE.createEReference();
		reference.setName(name);
		reference.setEType(type);
		reference.setContainment(isContainment);
		// Gets return the object exactly as it was set. No proxy is ever resolved.
		reference.setResolveProxies(false);
		if (isMany) {
			reference.setUpperBound(ETypedElement.UNBOUNDED_MULTIPLICITY);
		}
		owner.getEStructuralFeatures().add(reference);
		return reference;
	}
}
