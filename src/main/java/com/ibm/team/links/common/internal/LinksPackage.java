/*
 * Builds the links model in code when the class loads. It defines a link class with its handle
 * class and a Reference class, gives each its features, then registers the package under its
 * namespace URI. Its factory maps the link and reference classes to AuditableLink and Reference
 * objects, and any other class to a generic auditable handle.
 */
package com.ibm.team.links.common.internal;

import com.ibm.team.links.internal.links.AuditableLink;
import com.ibm.team.links.internal.links.Reference;
import com.ibm.team.repository.common.model.ModelPackage;
import com.ibm.team.repository.common.model.RepositoryPackage;
import com.ibm.team.repository.common.model.impl.AuditableHandleImpl;

import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EClassifier;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.EcoreFactory;
import org.eclipse.emf.ecore.EcorePackage;
import org.eclipse.emf.ecore.impl.EFactoryImpl;

/**
 * The links' model package, built in code: the auditable link item, named, between a source and a
 * target reference, each of which refers to an item or to a URI, with a comment and data of the
 * link's kind.
 */
public class LinksPackage extends ModelPackage {

	public static final String eNS_URI = "com.ibm.team.links"; //$NON-NLS-1$

	/**
	 * Created during class initialization; because the constructor registers this instance, the
	 * registry holds the package once the class is loaded.
	 */
	public static final LinksPackage eINSTANCE = new LinksPackage();

	private final EClass link;
	private final EClass reference;
	private final EAttribute linkName;
	private final EReference linkSourceRef;
	private final EReference linkTargetRef;
	private final EReference referenceReferencedItem;
	private final EAttribute referenceUri;

	private LinksPackage() {
		super(eNS_URI, new EFactoryImpl() {
			@Override
			public EObject create(EClass eClass) {
				// The factory compares against eINSTANCE, so it can be used only after the
				// constructor has returned and eINSTANCE is assigned.
				if (eClass == eINSTANCE.link) {
					return new AuditableLink(eClass);
				}
				if (eClass == eINSTANCE.reference) {
					return new Reference(eClass);
				}
				// Any other class, such as AuditableLinkHandle, gets a generic auditable handle
				// object.
				return new AuditableHandleImpl(eClass);
			}
		});
		setName("links"); //$NON-NLS-1$
		setNsURI(eNS_URI);
		setNsPrefix("links"); //$NON-NLS-1$
		// Created before the link class, which names it as a supertype.
		EClass linkHandle = createEClass("AuditableLinkHandle", RepositoryPackage.eINSTANCE.getAuditableHandle()); //$NON-NLS-1$
		link = createEClass("AuditableLink", RepositoryPackage.eINSTANCE.getAuditable(), linkHandle); //$NON-NLS-1$
		link.setInstanceClass(AuditableLink.class);
		// Reference's supertype is the class that declares the repository's internal id feature.
		reference = createEClass("Reference", RepositoryPackage.eINSTANCE.getHelper_InternalId().getEContainingClass()); //$NON-NLS-1$
		reference.setInstanceClass(Reference.class);
		referenceReferencedItem = (EReference) add(reference, EcoreFactory.eINSTANCE.createEReference(), "referencedItem", RepositoryPackage.eINSTANCE.getItemHandle()); //$NON-NLS-1$
		referenceUri = (EAttribute) add(reference, EcoreFactory.eINSTANCE.createEAttribute(), "uri", EcorePackage.Literals.ESTRING); //$NON-NLS-1$
		add(reference, EcoreFactory.eINSTANCE.createEAttribute(), "comment", EcorePackage.Literals.ESTRING); //$NON-NLS-1$
		add(reference, EcoreFactory.eINSTANCE.createEAttribute(), "extraInfo", EcorePackage.Literals.ESTRING); //$NON-NLS-1$
		linkName = (EAttribute) add(link, EcoreFactory.eINSTANCE.createEAttribute(), "name", EcorePackage.Literals.ESTRING); //$NON-NLS-1$
		// Both link references have Reference as their type, so source and target carry the same
		// features.
		linkSourceRef = (EReference) add(link, EcoreFactory.eINSTANCE.createEReference(), "sourceRef", reference); //$NON-NLS-1$
		linkTargetRef = (EReference) add(link, EcoreFactory.eINSTANCE.createEReference(), "targetRef", reference); //$NON-NLS-1$
		// Containment makes the link the container of its source and target references, so each
		// reference belongs to one link.
		linkSourceRef.setContainment(true);
		linkTargetRef.setContainment(true);
		EPackage.Registry.INSTANCE.put(eNS_URI, this);
	}

	private EClass createEClass(String name, EClass... superTypes) {
		// Passes no instance class; the constructor sets one afterwards only for the link and
		// reference classes.
		return createEClass(name, (Class<?>) null, superTypes);
	}

	private static EStructuralFeature add(EClass owner, EStructuralFeature feature, String name, EClassifier type) {
		feature.setName(name);
		feature.setEType(type);
		// With proxy resolution off, eGet returns a reference's value as stored, without trying to
		// resolve it.
		if (feature instanceof EReference) {
			((EReference) feature).setResolveProxies(false);
		}
		owner.getEStructuralFeatures().add(feature);
		return feature;
	}

	/**
	 * The auditable link item.
	 */
	public EClass getLink() {
		return link;
	}

	/**
	 * The auditable link item, as {@link #getLink()}.
	 */
	public EClass getAuditableLink() {
		return link;
	}

	public EClass getReference() {
		return reference;
	}

	public EAttribute getAuditableLink_Name() {
		return linkName;
	}

	public EReference getAuditableLink_SourceRef() {
		return linkSourceRef;
	}

	public EReference getAuditableLink_TargetRef() {
		return linkTargetRef;
	}

	public EReference getReference_ReferencedItem() {
		return referenceReferencedItem;
	}

	public EAttribute getReference_Uri() {
		return referenceUri;
	}
}
