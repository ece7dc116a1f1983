package com.ibm.team.repository.common.model;

import com.ibm.team.repository.common.IContributorLicenseType;

import java.util.List;

import org.eclipse.emf.ecore.EObject;

/**
 * A contributor licence type, or one key of it, as the licence service lists it.
 */
public interface ContributorLicenseTypeDTO extends EObject, IContributorLicenseType {

	String getId();

	void setId(String value);

	String getName();

	void setName(String value);

	String getProductName();

	void setProductName(String value);

	int getMaxContributors();

	void setMaxContributors(int value);

	int getUsedContributors();

	void setUsedContributors(int value);

	int getUsed();

	void setUsed(int value);

	int getTotal();

	void setTotal(int value);

	int getFree();

	void setFree(int value);

	String getDisabledReason();

	void setDisabledReason(String value);

	boolean isCountedInServerLimit();

	void setCountedInServerLimit(boolean value);

	boolean isFloating();

	void setFloating(boolean value);

	boolean isDefault();

	void setDefault(boolean value);

	/**
	 * A raw list, so the type of its elements is not checked at compile time.
	 */
	List getKeys();

	/** @return the key of this type with the id, or null */
	ContributorLicenseTypeDTO findKey(String id);
}
