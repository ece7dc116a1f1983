package com.ibm.team.repository.common.util;

/**
 * The messages of a class: the <code>messages.properties</code> of its package, with arguments
 * bound into the patterns (see {@link NLS#bind(String, Object...)}).
 */
public class MessageBundle {

	private final String bundleName;

	private MessageBundle(String bundleName) {
		this.bundleName = bundleName;
	}

	public static MessageBundle findBundle(Class<?> clazz) {
		// For class com.a.B the bundle is com.a.messages; it is named again on every call.
		return new MessageBundle(clazz.getPackage().getName() + ".messages"); //$NON-NLS-1$
	}

	/**
	 * @return the message of the key with the arguments bound, or the key between exclamation
	 *         marks if the bundle does not hold it
	 */
	public String getString(String key, Object... args) {
		// Bound even without arguments, so '' in a message becomes one quote.
		return NLS.bind(NLS.getString(bundleName, key), args);
	}
}
