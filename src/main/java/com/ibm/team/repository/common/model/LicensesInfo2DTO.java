package com.ibm.team.repository.common.model;

import com.ibm.team.repository.common.IServerLicenseType;

import java.util.List;

import org.eclipse.emf.ecore.EObject;

/**
 * The licences after keys were added, with the floating types and the operations checked.
 */
public interface LicensesInfo2DTO extends EObject, ILicensesInfo2 {

	IServerLicenseType getServerLicense();

	void setServerLicense(IServerLicenseType value);

	/**
	 * Referenced, not contained, so the same type DTO may also appear in getFloatingLicenseTypes.
	 */
	List getTypes();

	List getFloatingLicenseTypes();

	/**
	 * The only list here that contains its elements. Each one is a LicenseOperationCheckDTO.
	 */
	List getOperationCheckResults();
}
