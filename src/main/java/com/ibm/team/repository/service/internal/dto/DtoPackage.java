package com.ibm.team.repository.service.internal.dto;

import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EDataType;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EcoreFactory;
import org.eclipse.emf.ecore.EcorePackage;
import org.eclipse.emf.ecore.impl.EPackageImpl;

/**
 * The services' transfer model, built in code.
 */
public class DtoPackage extends EPackageImpl {

	public static final String eNS_URI = "com.ibm.team.repository.service.internal.dto"; //$NON-NLS-1$

	public static final DtoPackage eINSTANCE = new DtoPackage();

	private final EClass oauthConsumerRegistrationDTO;

	private DtoPackage() {
		super(eNS_URI, DtoFactory.eINSTANCE);
		setName("dto"); //$NON-NLS-1$
		setNsURI(eNS_URI);
		setNsPrefix("dto"); //$NON-NLS-1$
		EDataType status = EcoreFactory.eINSTANCE.createEDataType();
		status.setName("ConsumerRegistrationStatus"); //$NON-NLS-1$
		status.setInstanceClass(ConsumerRegistrationStatus.class);
		getEClassifiers().add(status);

		oauthConsumerRegistrationDTO = EcoreFactory.eINSTANCE.createEClass();
		oauthConsumerRegistrationDTO.setName("OAuthConsumerRegistrationDTO"); //$NON-NLS-1$
		oauthConsumerRegistrationDTO.setInstanceClass(OAuthConsumerRegistrationDTO.class);
		getEClassifiers().add(oauthConsumerRegistrationDTO);
		createEAttribute("key", EcorePackage.Literals.ESTRING); //$NON-NLS-1$
		createEAttribute("name", EcorePackage.Literals.ESTRING); //$NON-NLS-1$
		createEAttribute("trusted", EcorePackage.Literals.EBOOLEAN); //$NON-NLS-1$
		createEAttribute("registrationStatus", status); //$NON-NLS-1$

		EPackage.Registry.INSTANCE.put(eNS_URI, this);
	}

	private void createEAttribute(String name, EDataType type) {
		EAttribute attribute = EcoreFactory.eINSTANCE.createEAttribute();
		attribute.setName(name);
		attribute.setEType(type);
		oauthConsumerRegistrationDTO.getEStructuralFeatures().add(attribute);
	}

	public EClass getOAuthConsumerRegistrationDTO() {
		return oauthConsumerRegistrationDTO;
	}
}
