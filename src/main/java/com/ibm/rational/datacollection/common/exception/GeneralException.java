package com.ibm.rational.datacollection.common.exception;

import com.ibm.team.repository.common.util.NLS;

/**
 * An error of the data collection component, told by a message key and its arguments. The text
 * of the key is read from the messages bundle of the exception's package.
 */
public class GeneralException extends Exception {

	/**
	 * Kept fixed so serialized forms stay compatible; the key and arguments are part of that form.
	 */
	private static final long serialVersionUID = 1L;

	private final String key;
	private final Object[] arguments;

	public GeneralException(String key, Object[] arguments, Throwable cause) {
		// The raw key is the detail message, but getMessage is overridden and resolves it through
		// the bundle.
		super(key, cause);
		this.key = key;
		this.arguments = arguments;
	}

	public String getKey() {
		return key;
	}

	public Object[] getArguments() {
		return arguments;
	}

	/**
	 * The text of the key with its arguments, or the cause's message when there is no key.
	 */
	@Override
	public String getMessage() {
		if (key == null) {
			// With neither a key nor a cause, the message is null.
			return getCause() == null ? null : getCause().toString();
		}
		// getClass() is the runtime class, so a subclass in another package reads the messages
		// bundle of its own package.
		String text = NLS.getString(getClass().getPackage().getName() + ".messages", key); //$NON-NLS-1$
		return arguments == null ? text : NLS.bind(text, arguments);
	}
}
