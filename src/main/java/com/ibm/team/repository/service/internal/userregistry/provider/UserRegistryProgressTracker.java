package com.ibm.team.repository.service.internal.userregistry.provider;

/**
 * The progress of a sync, 0 to 100: each group takes an equal share, and each user of a group an
 * equal part of the group's share.
 */
public class UserRegistryProgressTracker {

	private final int numGroups;
	private int finishedGroups;
	private int numUsersInGroup;
	private int finishedUsers;
	private int lastProgress;

	private UserRegistryProgressTracker(int numGroups) {
		// Zero or a negative count is taken as one group, so progress never divides by zero.
		this.numGroups = Math.max(1, numGroups);
	}

	/**
	 * @param numUsersInDatabase the contributors in the repository before the sync
	 * @param numGroups the groups the sync goes through
	 * @param rangeRetrieval whether the groups' members are read in ranges
	 */
	public static UserRegistryProgressTracker getProgressTracker(int numUsersInDatabase, int numGroups, boolean rangeRetrieval) {
		// Only the number of groups bears on the progress.
		return new UserRegistryProgressTracker(numGroups);
	}

	public void setNumUsersInGroup(int numUsers) {
		numUsersInGroup = numUsers;
		finishedUsers = 0;
	}

	/**
	 * @return the new progress, or null if it did not change
	 */
	public Integer finishedUser() {
		finishedUsers++;
		int progress = progress();
		// Only changes are reported. With 4 groups of 1000 users, each user adds 0.025, so
		// progress moves by 1 every 40 users.
		if (progress == lastProgress) {
			return null;
		}
		lastProgress = progress;
		return Integer.valueOf(progress);
	}

	/**
	 * @return the progress once the group is done
	 */
	public int finishedGroup() {
		// Capped at numGroups, so extra calls cannot take progress past 100.
		finishedGroups = Math.min(numGroups, finishedGroups + 1);
		numUsersInGroup = 0;
		finishedUsers = 0;
		lastProgress = progress();
		return lastProgress;
	}

	private int progress() {
		// Users past the announced count count as the whole group, not more.
		double group = numUsersInGroup == 0 ? 0 : Math.min(1.0, (double) finishedUsers / numUsersInGroup);
		// Truncated. With 4 groups, 1 done and 50 of 200 users done: (1 + 0.25) * 100 / 4 = 31.25,
		// reported as 31.
		return (int) ((finishedGroups + group) * 100 / numGroups);
	}
}
