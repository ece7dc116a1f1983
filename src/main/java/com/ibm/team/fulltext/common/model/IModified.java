package com.ibm.team.fulltext.common.model;

/**
 * An artifact that knows when it was last modified.
 */
public interface IModified {

	/**
	 * The time of the artifact's last modification, as a long value.
	 */
	long modified();
}
