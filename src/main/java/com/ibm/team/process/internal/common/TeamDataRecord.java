package com.ibm.team.process.internal.common;

import com.ibm.team.repository.common.IContributorHandle;

import org.eclipse.emf.ecore.EObject;

/**
 * One value a process area keeps for one of its members under a key, such as the member's
 * "roles". The value is kept in value2; value is the former place, left empty.
 */
public interface TeamDataRecord extends EObject {

	IContributorHandle getContributor();

	void setContributor(IContributorHandle value);

	String getKey();

	void setKey(String value);

	/**
	 * The former place of the value, left empty; read getValue2 instead.
	 */
	String getValue();

	void setValue(String value);

	String getValue2();

	/**
	 * The only place a record's value is kept.
	 */
	void setValue2(String value);
}
