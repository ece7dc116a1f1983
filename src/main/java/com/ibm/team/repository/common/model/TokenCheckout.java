package com.ibm.team.repository.common.model;

/**
 * Tokens checked out from the external provider for a lease.
 */
public interface TokenCheckout extends ExternalLicenseCheckout {

	/**
	 * The count is a long, so it may go past the int range.
	 */
	long getCount();

	void setCount(long value);
}
