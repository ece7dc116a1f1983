package com.ibm.team.repository.service.internal.vvc.vvcmodel;

import com.ibm.team.repository.common.model.Auditable;

import java.sql.Timestamp;

/**
 * The model of a version: the mapping, in one configuration, of a concept to a version and the
 * storage that holds it. The current version of a concept is the mapping in force; a deleted one
 * records that the concept was removed, and an unreferenced one that no live configuration uses
 * its storage any more.
 */
public interface Version extends Auditable, VersionHandle {

	/**
	 * Sets the configuration, kept as a handle.
	 */
	void setConfiguration(ConfigurationHandle value);

	String getConcept();

	void setConcept(String value);

	String getVersion();

	void setVersion(String value);

	String getStorage();

	void setStorage(String value);

	/**
	 * Only current versions are read into the cache manager's concept maps.
	 */
	boolean isCurrent();

	void setCurrent(boolean value);

	void setDeleted(boolean value);

	boolean isUnreferenced();

	void setUnreferenced(boolean value);

	/**
	 * Returns a Timestamp even when the state holds a plain Date.
	 */
	Timestamp getCreationTime();

	void setCreationTime(Timestamp value);
}
