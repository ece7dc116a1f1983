package com.ibm.team.repository.service.internal.schemagen;

import com.ibm.team.repository.service.internal.rdbmodel.Schema;

/**
 * The tables of the server's own records outside the items.
 */
public interface IPersistentMappingService {

	/**
	 * @return the JAZZ schema: the table PROPERTIES of named values (PROP_KEY, PROP_VALUE)
	 */
	Schema getSchema();
}
