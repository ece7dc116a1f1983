package com.ibm.team.repository.service.internal.vvc.vvcmodel;

import com.ibm.team.repository.common.model.Auditable;
import com.ibm.team.repository.service.vvc.model.IConfiguration;

import java.sql.Timestamp;
import java.util.List;

/**
 * The model of a configuration: an auditable item that selects the states of
 * configuration-aware items. It is known by its id, has a type, may have a parent configuration
 * and depends on the configurations in its list of dependents.
 */
public interface Configuration extends Auditable, ConfigurationHandle, IConfiguration {

	/**
	 * The key the cache manager caches configurations under, beside the item id.
	 */
	String getId();

	void setId(String value);

	ConfigurationType getType();

	void setType(ConfigurationType value);

	/**
	 * The parent configuration, or null for a root.
	 */
	ConfigurationHandle getFullParent();

	/**
	 * Sets the parent, kept as a handle.
	 */
	void setParent(ConfigurationHandle parent);

	/**
	 * The {@link ConfigurationHandle configurations} this one depends on.
	 */
	List getDependents();

	/**
	 * Immutable has a setter here but no getter.
	 */
	boolean isArchived();

	void setArchived(boolean value);

	void setImmutable(boolean value);

	void setCreationTime(Timestamp value);
}
