package com.ibm.team.process.internal.common;

/**
 * The process component's message binding; it is that of {@link com.ibm.team.repository.common.util.NLS}.
 */
public class NLS extends com.ibm.team.repository.common.util.NLS {

	/**
	 * Not instantiable; only the static members inherited from the parent NLS are used.
	 */
	private NLS() {
	}
}
