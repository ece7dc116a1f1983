package com.ibm.team.repository.common.model;

import java.sql.Timestamp;

import org.eclipse.emf.ecore.EObject;

/**
 * A licence checked out from the external provider for a lease.
 */
public interface ExternalLicenseCheckout extends EObject {

	/**
	 * TokenCheckout extends this class in the model, so a lease's checkout may also carry a count.
	 */
	String getData();

	void setData(String value);

	String getProvider();

	void setProvider(String value);

	Timestamp getExpirationDate();

	void setExpirationDate(Timestamp value);
}
