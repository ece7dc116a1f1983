/*
 * Declares the factory for the six transfer objects of DtoPackage. Its single instance is a
 * DtoFactoryImpl, which picks each implementation class by matching the EClass it is given.
 */
package com.ibm.team.repository.service.internal.dto;

import com.ibm.team.repository.service.internal.dto.impl.DtoFactoryImpl;

import org.eclipse.emf.ecore.EFactory;

/**
 * Creates the objects of the services' transfer model.
 */
public interface DtoFactory extends EFactory {

	DtoFactory eINSTANCE = new DtoFactoryImpl();

	OAuthConsumerRegistrationDTO createOAuthConsumerRegistrationDTO();

	ContributorDTO createContributorDTO();

	CreateContributorResultDTO createCreateContributorResultDTO();

	ResultSetDTO createResultSetDTO();

	StatusDTO createStatusDTO();

	UserRegistryInfoDTO createUserRegistryInfoDTO();
}
