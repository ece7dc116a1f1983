package com.ibm.team.repository.common.model;

import com.ibm.team.repository.common.IContributorLicenseType;
import com.ibm.team.repository.common.IServerLicenseType;

import java.util.List;

/**
 * The server licence and the contributor licence types after licence keys were added.
 */
public interface ILicensesInfo {

	IServerLicenseType getServerLicense();

	/**
	 * In both info DTOs these types are referenced, not contained.
	 */
	List<IContributorLicenseType> getTypes();
}
