/*
 * Creates the transfer objects of DtoPackage. The generic create picks an implementation class by
 * comparing the given EClass with the package's EClasses. Each typed creator passes its own EClass
 * to create and casts the result to its interface.
 */
package com.ibm.team.repository.service.internal.dto.impl;

import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.internal.dto.ContributorDTO;
import com.ibm.team.repository.service.internal.dto.CreateContributorResultDTO;
import com.ibm.team.repository.service.internal.dto.DtoFactory;
import com.ibm.team.repository.service.internal.dto.DtoPackage;
import com.ibm.team.repository.service.internal.dto.OAuthConsumerRegistrationDTO;
import com.ibm.team.repository.service.internal.dto.ResultSetDTO;
import com.ibm.team.repository.service.internal.dto.StatusDTO;
import com.ibm.team.repository.service.internal.dto.UserRegistryInfoDTO;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.impl.EFactoryImpl;

public class DtoFactoryImpl extends EFactoryImpl implements DtoFactory {

	/**
	 * Classes are matched by identity in a fixed order. An EClass from another package fails even
	 * if it has the same name.
	 */
	@Override
	public EObject create(EClass eClass) {
		// The package is read only when create is called, never while the factory is being built.
		// DtoPackage's constructor takes DtoFactory.eINSTANCE, so reading the package during
		// construction would find it still null.
		DtoPackage p = DtoPackage.eINSTANCE;
		if (eClass == p.getOAuthConsumerRegistrationDTO()) {
			return new OAuthConsumerRegistrationDTOImpl(eClass);
		}
		if (eClass == p.getContributorDTO()) {
			return new ContributorDTOImpl(eClass);
		}
		if (eClass == p.getCreateContributorResultDTO()) {
			return new CreateContributorResultDTOImpl(eClass);
		}
		if (eClass == p.getResultSetDTO()) {
			return new ResultSetDTOImpl(eClass);
		}
		if (eClass == p.getStatusDTO()) {
			return new StatusDTOImpl(eClass);
		}
		if (eClass == p.getUserRegistryInfoDTO()) {
			return new UserRegistryInfoDTOImpl(eClass);
		}
		// This is reached for any EClass not built by DtoPackage, with the class name filled into
		// the message.
		throw new IllegalArgumentException(NLS.bind("The class {0} is not a concrete class of this package", eClass.getName())); //$NON-NLS-1$
	}

	/**
	 * The cast holds because create returns OAuthConsumerRegistrationDTOImpl for this EClass.
	 */
	public OAuthConsumerRegistrationDTO createOAuthConsumerRegistrationDTO() {
		return (OAuthConsumerRegistrationDTO) create(DtoPackage.eINSTANCE.getOAuthConsumerRegistrationDTO());
	}

	public ContributorDTO createContributorDTO() {
		return (ContributorDTO) create(DtoPackage.eINSTANCE.getContributorDTO());
	}

	public CreateContributorResultDTO createCreateContributorResultDTO() {
		return (CreateContributorResultDTO) create(DtoPackage.eINSTANCE.getCreateContributorResultDTO());
	}

	public ResultSetDTO createResultSetDTO() {
		return (ResultSetDTO) create(DtoPackage.eINSTANCE.getResultSetDTO());
	}

	public StatusDTO createStatusDTO() {
		return (StatusDTO) create(DtoPackage.eINSTANCE.getStatusDTO());
	}

	public UserRegistryInfoDTO createUserRegistryInfoDTO() {
		return (UserRegistryInfoDTO) create(DtoPackage.eINSTANCE.getUserRegistryInfoDTO());
	}
}
