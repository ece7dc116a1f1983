package com.ibm.rational.datacollection.etl.exception;

import com.ibm.rational.datacollection.common.exception.GeneralException;
import com.ibm.rational.datacollection.etl.nls.ETLMessages;

/**
 * An error of the ETL, told by a key of the ETL messages and its arguments; a key the messages do
 * not hold is the text itself, so a message already resolved can be passed as the key.
 */
public class ETLException extends GeneralException {

	private static final long serialVersionUID = 1L;

	public ETLException(String key) {
		// Without arguments, the text of the key is returned unbound.
		super(key, null, null);
	}

	public ETLException(String key, Object[] arguments) {
		super(key, arguments, null);
	}

	public ETLException(String key, Throwable cause) {
		super(key, null, cause);
	}

	public ETLException(String key, Throwable cause, Object[] arguments) {
		super(key, arguments, cause);
	}

	/**
	 * Without a key, the message is the cause's text as GeneralException gives it.
	 */
	public ETLException(Throwable cause) {
		super(null, null, cause);
	}

	@Override
	public String getMessage() {
		if (getKey() == null) {
			return super.getMessage();
		}
		// This reads the ETL messages bundle instead of the package bundle used by
		// GeneralException; an unknown key is returned as the text.
		return ETLMessages.getServerString(getKey(), getArguments());
	}
}
