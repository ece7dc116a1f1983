package com.ibm.team.repository.service.internal.vvc;

import com.ibm.team.repository.service.internal.vvc.vvcmodel.Configuration;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.VersionHandle;

import java.sql.Timestamp;
import java.util.List;

/**
 * One committed update of a configuration's mappings: when it ran, the creation time of the
 * oldest version it replaced, and the versions it made non-current.
 */
public class ConfigurationUpdate {

	public final Timestamp oldestTime;
	public final Timestamp creationTime;
	public final List<VersionHandle> oldVersions;
	public final Configuration configuration;

	/**
	 * The oldest time comes before the creation time. Both are Timestamps, so swapping them still
	 * compiles.
	 */
	public ConfigurationUpdate(Timestamp oldestTime, Timestamp creationTime, List<VersionHandle> oldVersions, Configuration configuration) {
		this.oldestTime = oldestTime;
		this.creationTime = creationTime;
		// Kept as given, not copied, so later changes to the caller's list show here.
		this.oldVersions = oldVersions;
		this.configuration = configuration;
	}
}
