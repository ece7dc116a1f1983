/*
 * Models a server licence as an EMF object with paired getters and setters for its id, name,
 * contributor limit, contributors in use and expiry time.
 */
package com.ibm.team.repository.common.model;

import com.ibm.team.repository.common.IServerLicenseType;

import java.util.Date;

import org.eclipse.emf.ecore.EObject;

/**
 * The server licence as the licence service shows it.
 */
public interface ServerLicenseTypeDTO extends EObject, IServerLicenseType {

	String getId();

	void setId(String value);

	String getName();

	void setName(String value);

	int getMaxContributors();

	void setMaxContributors(int value);

	int getUsedContributors();

	void setUsedContributors(int value);

	Date getExpirationTime();

	void setExpirationTime(Date value);
}
