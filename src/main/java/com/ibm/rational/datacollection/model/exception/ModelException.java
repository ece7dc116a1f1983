/*
 * Signals a mapping error by a message key and optional arguments, passed to GeneralException with
 * no cause.
 */
package com.ibm.rational.datacollection.model.exception;

import com.ibm.rational.datacollection.common.exception.GeneralException;

/**
 * An error in a data collection mapping.
 */
public class ModelException extends GeneralException {

	private static final long serialVersionUID = 1L;

	public ModelException(String key) {
		super(key, null, null);
	}

	public ModelException(String key, Object[] arguments) {
		super(key, arguments, null);
	}
}
