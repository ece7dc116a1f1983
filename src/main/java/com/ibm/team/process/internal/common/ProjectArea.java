package com.ibm.team.process.internal.common;

import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.internal.common.enterprise.IProcessProvider;

import java.util.Map;

/**
 * The model of a project area: the root of a team area hierarchy, with its process definition,
 * timelines and links.
 */
public interface ProjectArea extends ProcessArea, IProjectArea, IProcessProvider {

	/**
	 * Flags kept by key, such as that of a delta consumer of its process provider.
	 */
	Map getBooleanExtensions();

	/**
	 * The description of the project area's process, or null.
	 */
	ProcessDescription getInternalProcessDescription();

	/**
	 * Null clears the description.
	 */
	void setInternalProcessDescription(ProcessDescription value);

	/**
	 * Forgets the other servers' project areas that use this area's process.
	 */
	void removeRemoteProcessConsumers();

	/**
	 * The other servers' project areas that use this area's process.
	 */
	java.util.List getRemoteProcessConsumers();

	/**
	 * Records one more project area of another server that uses this area's process.
	 */
	void addRemoteProcessConsumer(RemoteProcessConsumerEntry consumer);

	/**
	 * The cache of the process provider on another server (its URL is the remote process provider
	 * URL), or null when the process is not shared from another server.
	 */
	IProcessProviderCacheItemHandle getRemoteProcessProvider();

	/**
	 * Null marks the process as not shared from another server.
	 */
	void setRemoteProcessProvider(IProcessProviderCacheItemHandle value);

	/**
	 * The locale the project area's process is shown in, or null for the reader's.
	 */
	String getLocale();

	/**
	 * Null shows the process in the reader's locale.
	 */
	void setLocale(String value);

	boolean isProcessProvider();

	/**
	 * Kept apart from the delta consumer flag, which lives in the boolean extensions instead.
	 */
	void setIsProcessProvider(boolean value);

	/**
	 * Marks the project area, by a flag in its boolean extensions, as a consumer of its provider's
	 * process that changes it locally.
	 */
	void setIsLocalConsumerWithDelta(boolean value);
}
