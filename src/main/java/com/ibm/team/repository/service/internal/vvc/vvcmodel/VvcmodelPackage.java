package com.ibm.team.repository.service.internal.vvc.vvcmodel;

import com.ibm.team.repository.common.model.RepositoryPackage;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EcoreFactory;
import org.eclipse.emf.ecore.impl.EPackageImpl;

/**
 * The versioned-configurations model package, built in code: the configuration item, with its
 * handle class.
 */
public class VvcmodelPackage extends EPackageImpl {

	public static final String eNS_URI = "com.ibm.team.vvc"; //$NON-NLS-1$

	public static final VvcmodelPackage eINSTANCE = new VvcmodelPackage();

	private final EClass configurationHandle;
	private final EClass configuration;

	private VvcmodelPackage() {
		super(eNS_URI, VvcmodelFactory.eINSTANCE);
		setName("vvcmodel"); //$NON-NLS-1$
		setNsURI(eNS_URI);
		setNsPrefix("vvcmodel"); //$NON-NLS-1$

		RepositoryPackage repository = RepositoryPackage.eINSTANCE;
		configurationHandle = createEClass("ConfigurationHandle", null, repository.getAuditableHandle()); //$NON-NLS-1$
		configuration = createEClass("Configuration", Configuration.class, repository.getAuditable(), configurationHandle); //$NON-NLS-1$

		EPackage.Registry.INSTANCE.put(eNS_URI, this);
	}

	private EClass createEClass(String name, Class<?> instanceClass, EClass... superTypes) {
		EClass eClass = EcoreFactory.eINSTANCE.createEClass();
		eClass.setName(name);
		if (instanceClass != null) {
			eClass.setInstanceClass(instanceClass);
		}
		for (EClass superType : superTypes) {
			eClass.getESuperTypes().add(superType);
		}
		getEClassifiers().add(eClass);
		return eClass;
	}

	public EClass getConfigurationHandle() {
		return configurationHandle;
	}

	public EClass getConfiguration() {
		return configuration;
	}
}
