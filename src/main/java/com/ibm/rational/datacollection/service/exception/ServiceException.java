package com.ibm.rational.datacollection.service.exception;

import com.ibm.rational.datacollection.common.exception.GeneralException;

/**
 * An error of the data collection service while it answers a request.
 */
public class ServiceException extends GeneralException {

	private static final long serialVersionUID = 1L;

	/**
	 * The key goes to GeneralException with no further details and no cause.
	 */
	public ServiceException(String key) {
		super(key, null, null);
	}

	/**
	 * Only the cause is kept; the key is null.
	 */
	public ServiceException(Throwable cause) {
		super(null, null, cause);
	}
}
