package com.ibm.team.repository.service.internal;

import com.ibm.team.repository.service.internal.rdbmap.SchemaMap;

/**
 * What the repository knows of one component (a model package): the tables of its items.
 */
public interface IComponentMetadataProvider {

	/**
	 * The table mapping of the component's items.
	 */
	SchemaMap getSchemaMap();
}
