package com.ibm.team.dashboard.service.markers;

import com.ibm.team.repository.common.model.SimpleItem;

import java.sql.Timestamp;

/**
 * The model of a marker: a user's visit of a resource (its uri, label and icon), of a type, in
 * an application and project, with data of the application's own, at a time.
 */
public interface Marker extends SimpleItem, MarkerHandle {

	String getUri();

	void setUri(String value);

	String getUser();

	void setUser(String value);

	String getApplication();

	void setApplication(String value);

	String getType();

	void setType(String value);

	String getIconUri();

	void setIconUri(String value);

	String getLabel();

	void setLabel(String value);

	String getProject();

	void setProject(String value);

	String getData();

	void setData(String value);

	/**
	 * No getter here. The time is reached in queries through the query model's timestamp field.
	 */
	void setTimestamp(Timestamp value);
}
