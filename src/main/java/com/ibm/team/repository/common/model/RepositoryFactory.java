/*
 * Typed creation methods for the repository model: the repository root and its handle, the
 * reconcile report, the contributor identity, external users and groups, and the diagnostic and
 * licence data objects.
 */
package com.ibm.team.repository.common.model;

import com.ibm.team.repository.common.model.impl.RepositoryFactoryImpl;

import org.eclipse.emf.ecore.EFactory;

/**
 * Creates the objects of the repository's model package; {@link #create(org.eclipse.emf.ecore.EClass)}
 * gives each class its own implementation, so copies made through the package keep their type.
 */
public interface RepositoryFactory extends EFactory {

	/**
	 * Shared instance, made when this interface is initialized; RepositoryPackage passes it to its
	 * superclass constructor as the package's factory, so objects of the package's classes are
	 * created through this same object.
	 */
	RepositoryFactory eINSTANCE = new RepositoryFactoryImpl();

	ContributorIdentity createContributorIdentity();

	RepositoryRoot createRepositoryRoot();

	RepositoryRootHandle createRepositoryRootHandle();

	ReconcileReport createReconcileReport();

	ExternalUser createExternalUser();

	ExternalGroup createExternalGroup();

	DiagnosticTestResultDTO createDiagnosticTestResultDTO();

	LicenseLeaseDTO createLicenseLeaseDTO();

	NodeDiagnosticTestResultDTO createNodeDiagnosticTestResultDTO();

	LicensePurchase createLicensePurchase();

	ExternalLicenseCheckout createExternalLicenseCheckout();

	TokenCheckout createTokenCheckout();

	ContributorLicenseTypeDTO createContributorLicenseTypeDTO();

	ServerLicenseTypeDTO createServerLicenseTypeDTO();

	UsedLicenseInfoDTO createUsedLicenseInfoDTO();

	FloatingSetupStatusDTO createFloatingSetupStatusDTO();

	LicenseOperationCheckDTO createLicenseOperationCheckDTO();

	LicenseAssignmentResultDTO createLicenseAssignmentResultDTO();

	LicensesInfoDTO createLicensesInfoDTO();

	LicensesInfo2DTO createLicensesInfo2DTO();
}
