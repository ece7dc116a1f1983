/*
 * Tracks one ETL task's state, times and counts, and may hold child statuses in a tree. Counters
 * are AtomicLongs and children sit in a CopyOnWriteArrayList, so threads can update them while
 * others read; state, flag and times are volatile. cancel marks this task and then each child in
 * turn.
 */
package com.ibm.rational.datacollection.model;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The state of the ETL of a map group or of one of its resource groups, with its counts.
 */
public class TaskStatus {
	private final String name;
	private final boolean mapGroup;
	/**
	 * Null until first set; cancel treats null the same as Running.
	 */
	private volatile TaskStatusType statusType;
	private volatile boolean cancelled;
	private volatile long startTime;
	private volatile long endTime;
	private final AtomicLong retreivedResources = new AtomicLong();
	private final AtomicLong failedResources = new AtomicLong();
	private final AtomicLong insertedRows = new AtomicLong();
	private final AtomicLong updatedRows = new AtomicLong();
	private final List<TaskStatus> childrenStatus = new CopyOnWriteArrayList<TaskStatus>();

	public TaskStatus(String name, boolean mapGroup) {
		this.name = name;
		this.mapGroup = mapGroup;
	}

	public String getName() {
		return name;
	}

	public boolean isMapGroup() {
		return mapGroup;
	}

	public TaskStatusType getStatusType() {
		return statusType;
	}

	public void setStatusType(TaskStatusType statusType) {
		this.statusType = statusType;
	}

	public boolean isCancelled() {
		return cancelled;
	}

	/**
	 * Cancels this task and its children: the ones still running end and show Cancelled.
	 */
	public void cancel() {
		cancelled = true;
		// A finished state is kept: a task already at Success or Failed stays there and only gets
		// the cancelled flag.
		if (statusType == null || statusType == TaskStatusType.Running) {
			statusType = TaskStatusType.Cancelled;
		}
		// Iterates a snapshot of the copy-on-write list, so a child added during this loop is not
		// cancelled.
		for (TaskStatus child : childrenStatus) {
			child.cancel();
		}
	}

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public long getEndTime() {
		return endTime;
	}

	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}

	public AtomicLong getRetreivedResources() {
		return retreivedResources;
	}

	public AtomicLong getFailedResources() {
		return failedResources;
	}

	public AtomicLong getInsertedRows() {
		return insertedRows;
	}

	public AtomicLong getUpdatedRows() {
		return updatedRows;
	}

	public List<TaskStatus> getChildrenStatus() {
		return childrenStatus;
	}

	@Override
	public String toString() {
		// Each AtomicLong is appended as its current value, giving text such as "name [Running,
		// retrieved 3, inserted 10, updated 0, failed 1]".
		return new StringBuilder(name).append(" [").append(statusType).append(", retrieved ").append(retreivedResources) //$NON-NLS-1$ //$NON-NLS-2$
				.append(", inserted ").append(insertedRows).append(", updated ").append(updatedRows) //$NON-NLS-1$ //$NON-NLS-2$
				.append(", failed ").append(failedResources).append(']').toString(); //$NON-NLS-1$
	}
}
