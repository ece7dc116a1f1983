package com.ibm.team.repository.service.internal.dto.impl;

import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.internal.dto.DtoFactory;
import com.ibm.team.repository.service.internal.dto.DtoPackage;
import com.ibm.team.repository.service.internal.dto.OAuthConsumerRegistrationDTO;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.impl.EFactoryImpl;

public class DtoFactoryImpl extends EFactoryImpl implements DtoFactory {

	@Override
	public EObject create(EClass eClass) {
		if (eClass == DtoPackage.eINSTANCE.getOAuthConsumerRegistrationDTO()) {
			return new OAuthConsumerRegistrationDTOImpl(eClass);
		}
		throw new IllegalArgumentException(NLS.bind("The class {0} is not a concrete class of this package", eClass.getName())); //$NON-NLS-1$
	}

	public OAuthConsumerRegistrationDTO createOAuthConsumerRegistrationDTO() {
		return (OAuthConsumerRegistrationDTO) create(DtoPackage.eINSTANCE.getOAuthConsumerRegistrationDTO());
	}
}
