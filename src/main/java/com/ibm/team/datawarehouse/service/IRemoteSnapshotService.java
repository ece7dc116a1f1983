package com.ibm.team.datawarehouse.service;

/**
 * A snapshot of the remote warehouse. Snapshots run in the order of their precedence, highest
 * first.
 */
public interface IRemoteSnapshotService extends ISnapshotService {

	/**
	 * The order of these constants is the run order: runSnapshots sorts by ordinal ascending, so
	 * highest (0) runs first and lowest runs last.
	 */
	public enum Precedence {
		highest, high, medium, low, lowest
	}

	Precedence getPrecedence();
}
