package com.ibm.rational.datacollection.etl.storage;

import com.ibm.rational.datacollection.model.TaskStatus;
import com.ibm.rational.datacollection.model.TaskStatusType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The task statuses of the map groups' last runs, by map group name.
 */
public class ETLStatusStorage {

	/**
	 * Shared by every task in the process. A ConcurrentHashMap takes no null key, so a status
	 * needs a name before it is added.
	 */
	private static final Map<String, TaskStatus> statuses = new ConcurrentHashMap<String, TaskStatus>();

	private ETLStatusStorage() {
	}

	/**
	 * Keeps the status as its map group's, in place of an earlier one; returns it.
	 */
	public static TaskStatus addTaskStatus(TaskStatus status) {
		// A later status with the same map group name replaces the earlier one, so only the last
		// run of each group is kept.
		statuses.put(status.getName(), status);
		return status;
	}

	public static TaskStatus getTaskStatus(String name) {
		return name == null ? null : statuses.get(name);
	}

	public static List<TaskStatus> getTaskStatuses() {
		// A copy, so callers can iterate it while tasks add statuses.
		return new ArrayList<TaskStatus>(statuses.values());
	}

	/**
	 * The map group's run has ended: its end time is set if it is not.
	 */
	public static void taskFinish(String name) {
		TaskStatus status = getTaskStatus(name);
		if (status != null && status.getEndTime() == 0) {
			status.setEndTime(System.currentTimeMillis());
		}
	}

	/**
	 * The schedule failed: every map group still running is marked failed.
	 */
	public static void taskFailed() {
		for (TaskStatus status : statuses.values()) {
			if (status.getStatusType() == TaskStatusType.Running) {
				status.setStatusType(TaskStatusType.Failed);
				// Its end time is set only if it is still 0; a status that has already ended keeps
				// its end time.
				taskFinish(status.getName());
			}
		}
	}
}
