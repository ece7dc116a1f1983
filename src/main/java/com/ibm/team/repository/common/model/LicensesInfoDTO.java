/*
 * EMF data object holding the server licence and a list of contributor licence types;
 * RepositoryPackage declares both as non-containment references.
 */
package com.ibm.team.repository.common.model;

import com.ibm.team.repository.common.IServerLicenseType;

import java.util.List;

import org.eclipse.emf.ecore.EObject;

/**
 * The licences after keys were added.
 */
public interface LicensesInfoDTO extends EObject, ILicensesInfo {

	IServerLicenseType getServerLicense();

	void setServerLicense(IServerLicenseType value);

	List getTypes();
}
