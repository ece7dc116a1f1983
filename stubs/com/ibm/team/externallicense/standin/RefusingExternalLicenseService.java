/*
 * Stand-in for the external licence provider (a licence server outside this product, which leases
 * concurrent licences and licence tokens). None can be had, so this stand-in refuses every checkout,
 * knows no lease to renew and has none to take back.
 */
package com.ibm.team.externallicense.standin;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.ExternalLicenseLeaseNotFoundException;
import com.ibm.team.repository.service.ExternalLicenseNotGrantedException;
import com.ibm.team.repository.service.TokenLeaseNotFoundException;
import com.ibm.team.repository.service.internal.license.ExternalFeatureSet;
import com.ibm.team.repository.service.internal.license.IExternalLicenseLease;
import com.ibm.team.repository.service.internal.license.IExternalLicenseService;

/**
 * The external licence provider behind {@link IExternalLicenseService}: it refuses every checkout.
 */
public class RefusingExternalLicenseService extends AbstractService implements IExternalLicenseService {

	private static final String REFUSAL = "The external license provider has no license to lease."; //$NON-NLS-1$

	public IExternalLicenseLease checkoutLicense(ExternalFeatureSet featureSet, String userId, String policyId, String applicationName)
			throws TeamRepositoryException {
		throw new ExternalLicenseNotGrantedException(REFUSAL);
	}

	public IExternalLicenseLease checkoutTokens(String policyId, int count, String applicationName, String userId) throws TeamRepositoryException {
		throw new ExternalLicenseNotGrantedException(REFUSAL);
	}

	public long renewLicense(String providerId, String leaseId) throws TeamRepositoryException {
		throw new ExternalLicenseLeaseNotFoundException(leaseId);
	}

	public long renewTokens(String providerId, String leaseId) throws TeamRepositoryException {
		throw new TokenLeaseNotFoundException(leaseId);
	}

	public void returnLicense(String providerId, String leaseId) {
		// no lease was given, so none is taken back
	}

	public void returnTokens(String providerId, String leaseId) {
		// no token was given, so none is taken back
	}
}
