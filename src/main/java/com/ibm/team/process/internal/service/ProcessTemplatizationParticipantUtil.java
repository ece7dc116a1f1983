package com.ibm.team.process.internal.service;

/**
 * Where the data of a templatization participant is attached to a process definition.
 */
public class ProcessTemplatizationParticipantUtil {

	private static final String PREFIX = "templatization/"; //$NON-NLS-1$

	public static String createProcessAttachmentPath(String templatizationParticipantId) {
		// "foo" gives "templatization/foo". The id is used as it is.
		return PREFIX + templatizationParticipantId;
	}
}
