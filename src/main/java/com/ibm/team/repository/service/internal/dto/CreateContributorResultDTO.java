package com.ibm.team.repository.service.internal.dto;

import com.ibm.team.repository.common.UUID;

import java.util.List;

/**
 * The contributor a save made or changed, and the licence assignments that did not succeed.
 */
public interface CreateContributorResultDTO {

	/**
	 * In DtoPackage the results are references to any EObject, with proxies not resolved.
	 */
	void setContributorId(UUID contributorId);

	/**
	 * The results (ILicenseAssignmentResult) of the assignments that were not OK.
	 */
	List<Object> getLicenseAssignmentResults();
}
