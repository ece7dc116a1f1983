package com.ibm.team.repository.common.internal.validation;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * The error of a string property whose value is longer than its maximum size. Imports accept
 * items whose only errors are of this kind.
 */
public class StringSizeConstraintErrorStatus extends Status {

	public StringSizeConstraintErrorStatus(String pluginId, String message) {
		// Always of ERROR severity; the class, not the message, marks the kind of error.
		super(IStatus.ERROR, pluginId, message);
	}
}
