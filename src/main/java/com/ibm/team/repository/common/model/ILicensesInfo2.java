package com.ibm.team.repository.common.model;

import java.util.List;

/**
 * The licences after licence keys were added, with the floating types and the operations checked.
 */
public interface ILicensesInfo2 extends ILicensesInfo {

	/**
	 * The elements are ContributorLicenseTypeDTOs, held by reference, so one may also appear in
	 * getTypes.
	 */
	List getFloatingLicenseTypes();

	/** @return the {@link LicenseOperationCheckDTO}s */
	List getOperationCheckResults();
}
