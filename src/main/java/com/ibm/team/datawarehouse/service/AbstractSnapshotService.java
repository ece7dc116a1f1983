package com.ibm.team.datawarehouse.service;

import com.ibm.team.repository.service.AbstractService;

/**
 * The base of a snapshot contributed as an extension service: the snapshot is its own service.
 */
public abstract class AbstractSnapshotService extends AbstractService implements ISnapshotService, ISnapshotExtensionService {

	private String snapshotName;
	private String displayName;
	private SnapshotType snapshotType;
	/**
	 * False by default, so a snapshot is shown unless setHidden(true) is called.
	 */
	private boolean hidden;

	/**
	 * The value padded with the character on the right up to the length, as fixed-width columns
	 * hold it; a longer value is returned as it is.
	 */
	public static String padString(String value, long length, char pad) {
		// value must not be null, because the StringBuilder constructor throws on null.
		StringBuilder padded = new StringBuilder(value);
		// For example, padString("ab", 4, '.') gives "ab..". A length at or below the value's
		// length adds nothing.
		while (padded.length() < length) {
			padded.append(pad);
		}
		return padded.toString();
	}

	public ISnapshotService getSnapshotService() {
		// Returns this same instance, so callers of both interfaces share one state.
		return this;
	}

	public String getSnapshotName() {
		return snapshotName;
	}

	public void setSnapshotName(String snapshotName) {
		this.snapshotName = snapshotName;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public SnapshotType getSnapshotType() {
		return snapshotType;
	}

	public void setSnapshotType(SnapshotType snapshotType) {
		this.snapshotType = snapshotType;
	}

	public boolean isHidden() {
		return hidden;
	}

	public void setHidden(boolean hidden) {
		this.hidden = hidden;
	}
}
