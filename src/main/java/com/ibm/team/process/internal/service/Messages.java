package com.ibm.team.process.internal.service;

import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.common.util.NLS;

/**
 * The messages of the process service, from the messages.properties beside it.
 */
public class Messages {

	private static final String BUNDLE_NAME = "com.ibm.team.process.internal.service.messages"; //$NON-NLS-1$

	private Messages() {
	}

	public static String getServerString(String key) {
		// Server and client strings come from the same bundle and are looked up the same way.
		return NLS.getString(BUNDLE_NAME, key);
	}

	public static String getClientString(String key) {
		return NLS.getString(BUNDLE_NAME, key);
	}

	/**
	 * The message of a key about a process area; the area and the item service are those the
	 * message is about, the text is the same for every area.
	 */
	public static String getProcessAreaString(String key, IProcessArea area, IRepositoryItemService itemService) {
		// All three overloads give the same text as getClientString, whatever area or item service
		// they are passed.
		return getClientString(key);
	}

	public static String getProcessAreaString(String key, com.ibm.team.process.common.IProjectArea area, IRepositoryItemService itemService) {
		return getClientString(key);
	}

	public static String getProcessAreaString(String key, IProjectAreaHandle area, IRepositoryItemService itemService) {
		return getClientString(key);
	}
}
