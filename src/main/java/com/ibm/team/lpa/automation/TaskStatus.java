package com.ibm.team.lpa.automation;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The state of a running composite task: the labels of its monitored steps as they start, its
 * result when done, its error when failed. Kept in memory, under an id, for the taskStatus resource.
 */
public class TaskStatus {

	public static final String RUNNING = "running"; //$NON-NLS-1$
	public static final String DONE = "done"; //$NON-NLS-1$
	public static final String FAILED = "failed"; //$NON-NLS-1$

	/**
	 * Keyed by random UUID. Each status registers itself when created, and get looks it up.
	 */
	private static final Map<String, TaskStatus> STATUSES = new ConcurrentHashMap<String, TaskStatus>();

	private final String id = UUID.randomUUID().toString();
	private volatile String state = RUNNING;
	private final List<String> messages = new ArrayList<String>();
	private volatile String result;

	/**
	 * Package-private, so only CompositeTask creates statuses.
	 */
	TaskStatus() {
		STATUSES.put(id, this);
	}

	/**
	 * Null for an unknown id.
	 */
	public static TaskStatus get(String id) {
		return STATUSES.get(id);
	}

	public String getId() {
		return id;
	}

	public String getState() {
		return state;
	}

	public synchronized List<String> getMessages() {
		// A copy, so readers do not race with addMessage.
		return new ArrayList<String>(messages);
	}

	/** The result message when done, the error when failed. */
	public String getResult() {
		return result;
	}

	synchronized void addMessage(String message) {
		messages.add(message);
	}

	void end(String state, String result) {
		// The result is written before the state, both volatile, so a reader that sees DONE or
		// FAILED also sees the result.
		this.result = result;
		this.state = state;
	}
}
