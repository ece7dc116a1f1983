package com.ibm.team.links.common.internal;

import com.ibm.team.repository.common.model.RepositoryPackage;
import com.ibm.team.repository.common.model.impl.AuditableHandleImpl;
import com.ibm.team.repository.common.model.impl.AuditableImpl;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EcoreFactory;
import org.eclipse.emf.ecore.impl.EFactoryImpl;
import org.eclipse.emf.ecore.impl.EPackageImpl;

/**
 * The links' model package, built in code: the link item.
 */
public class LinksPackage extends EPackageImpl {

	public static final String eNS_URI = "com.ibm.team.links"; //$NON-NLS-1$

	public static final LinksPackage eINSTANCE = new LinksPackage();

	private final EClass link;

	private LinksPackage() {
		super(eNS_URI, new EFactoryImpl() {
			@Override
			public EObject create(EClass eClass) {
				return eClass == eINSTANCE.link ? new AuditableImpl(eClass) : new AuditableHandleImpl(eClass);
			}
		});
		setName("links"); //$NON-NLS-1$
		setNsURI(eNS_URI);
		setNsPrefix("links"); //$NON-NLS-1$
		EClass linkHandle = createEClass("LinkHandle", RepositoryPackage.eINSTANCE.getAuditableHandle()); //$NON-NLS-1$
		link = createEClass("Link", RepositoryPackage.eINSTANCE.getAuditable(), linkHandle); //$NON-NLS-1$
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

	public EClass getLink() {
		return link;
	}
}
