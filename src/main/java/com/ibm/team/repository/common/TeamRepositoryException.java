package com.ibm.team.repository.common;

import java.util.HashMap;
import java.util.Map;

/**
 * The base of the exceptions the repository raises. It may carry extra data for the client: one
 * object under {@link #getData()} and named values under {@link #getSerializableData()}.
 */
public class TeamRepositoryException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Null unless setData was called.
	 */
	private Object data;

	/**
	 * Final and created with the exception, so getSerializableData never returns null.
	 */
	private final Map<String, Object> serializableData = new HashMap<String, Object>();

	public TeamRepositoryException(String message) {
		super(message);
	}

	public TeamRepositoryException(String message, Throwable cause) {
		super(message, cause);
	}

	public TeamRepositoryException(Throwable cause) {
		super(cause);
	}

	public Object getData() {
		return data;
	}

	public void setData(Object data) {
		this.data = data;
	}

	/**
	 * Returns the map itself, not a copy.
	 */
	public Map<String, ?> getSerializableData() {
		return serializableData;
	}
}
