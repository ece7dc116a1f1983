package com.ibm.team.links.common.internal;

import com.ibm.team.links.internal.links.AuditableLink;
import com.ibm.team.links.internal.links.Reference;
import com.ibm.team.repository.common.model.RepositoryPackage;
import com.ibm.team.repository.common.model.impl.AuditableHandleImpl;
import com.ibm.team.repository.common.model.impl.AuditableImpl;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EClassifier;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.EcoreFactory;
import org.eclipse.emf.ecore.EcorePackage;
import org.eclipse.emf.ecore.impl.EFactoryImpl;
import org.eclipse.emf.ecore.impl.EPackageImpl;

/**
 * The links' model package, built in code: the link item, and the auditable link of two references.
 */
public class LinksPackage extends EPackageImpl {

	public static final String eNS_URI = "com.ibm.team.links"; //$NON-NLS-1$

	public static final LinksPackage eINSTANCE = new LinksPackage();

	private final EClass link;
	private final EClass auditableLink;
	private final EClass reference;

	private LinksPackage() {
		super(eNS_URI, new EFactoryImpl() {
			@Override
			public EObject create(EClass eClass) {
				if (eClass == eINSTANCE.auditableLink) {
					return new AuditableLink(eClass);
				}
				if (eClass == eINSTANCE.reference) {
					return new Reference(eClass);
				}
				return eClass == eINSTANCE.link ? new AuditableImpl(eClass) : new AuditableHandleImpl(eClass);
			}
		});
		setName("links"); //$NON-NLS-1$
		setNsURI(eNS_URI);
		setNsPrefix("links"); //$NON-NLS-1$
		EClass linkHandle = createEClass("LinkHandle", RepositoryPackage.eINSTANCE.getAuditableHandle()); //$NON-NLS-1$
		link = createEClass("Link", RepositoryPackage.eINSTANCE.getAuditable(), linkHandle); //$NON-NLS-1$
		// a link of two references, each to an item or to a URI, kept with its history
		reference = createEClass("Reference", RepositoryPackage.eINSTANCE.getHelper_InternalId().getEContainingClass()); //$NON-NLS-1$
		reference.setInstanceClass(Reference.class);
		add(reference, EcoreFactory.eINSTANCE.createEReference(), "referencedItem", RepositoryPackage.eINSTANCE.getItemHandle()); //$NON-NLS-1$
		add(reference, EcoreFactory.eINSTANCE.createEAttribute(), "comment", EcorePackage.Literals.ESTRING); //$NON-NLS-1$
		add(reference, EcoreFactory.eINSTANCE.createEAttribute(), "extraInfo", EcorePackage.Literals.ESTRING); //$NON-NLS-1$
		EClass auditableLinkHandle = createEClass("AuditableLinkHandle", RepositoryPackage.eINSTANCE.getAuditableHandle()); //$NON-NLS-1$
		auditableLink = createEClass("AuditableLink", RepositoryPackage.eINSTANCE.getAuditable(), auditableLinkHandle); //$NON-NLS-1$
		auditableLink.setInstanceClass(AuditableLink.class);
		add(auditableLink, EcoreFactory.eINSTANCE.createEAttribute(), "name", EcorePackage.Literals.ESTRING); //$NON-NLS-1$
		((EReference) add(auditableLink, EcoreFactory.eINSTANCE.createEReference(), "sourceRef", reference)).setContainment(true); //$NON-NLS-1$
		((EReference) add(auditableLink, EcoreFactory.eINSTANCE.createEReference(), "targetRef", reference)).setContainment(true); //$NON-NLS-1$
		EPackage.Registry.INSTANCE.put(eNS_URI, this);
	}

	private EClass createEClass(String name, EClass... superTypes) {
		EClass eClass = EcoreFactory.eINSTANCE.createEClass();
		eClass.setName(name);
		for (EClass superType : superTypes) {
			eClass.getESuperTypes().add(superType);
		}
		getEClassifiers().add(eClass);
		return eClass;
	}

	private static EStructuralFeature add(EClass owner, EStructuralFeature feature, String name, EClassifier type) {
		feature.setName(name);
		feature.setEType(type);
		owner.getEStructuralFeatures().add(feature);
		return feature;
	}

	public EClass getAuditableLink() {
		return auditableLink;
	}

	public EClass getReference() {
		return reference;
	}

	public EClass getLink() {
		return link;
	}
}
