package com.ibm.team.fulltext.common;

/**
 * The user may not change an indexed artifact.
 */
public class NoPermissionException extends FulltextException {

	private static final long serialVersionUID = 1L;

	/**
	 * Being a FulltextException, it is caught wherever those are.
	 */
	public NoPermissionException(String message) {
		super(message);
	}
}
