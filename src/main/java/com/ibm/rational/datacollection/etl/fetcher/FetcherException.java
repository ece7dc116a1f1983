/*
 * Passes the ETL message key, arguments and cause on to ETLException unchanged and adds no state,
 * so its message is resolved exactly as ETLException resolves it.
 */
package com.ibm.rational.datacollection.etl.fetcher;

import com.ibm.rational.datacollection.etl.exception.ETLException;

/**
 * An error of a fetcher while it reads a resource.
 */
public class FetcherException extends ETLException {

	private static final long serialVersionUID = 1L;

	public FetcherException(String key) {
		super(key);
	}

	public FetcherException(String key, Object[] arguments) {
		super(key, arguments);
	}

	public FetcherException(String key, Throwable cause, Object[] arguments) {
		super(key, cause, arguments);
	}

	public FetcherException(Throwable cause) {
		super(cause);
	}
}
