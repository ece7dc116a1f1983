package com.ibm.team.repository.service.mapping.internal.util;

import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.service.db.provider.IDbProvider;
import com.ibm.team.repository.service.internal.dataaccess.IRow;

import java.sql.PreparedStatement;

/**
 * The delete of the queryable URL-to-URL mappings: those that map a URL to itself.
 */
public class QueryableJPIURLToURLMappingRemover implements IRow {

	public String getStatement() {
		// Removes in one statement every row whose JPI equals its URL; no parameter narrows it.
		return "DELETE FROM {REPOSITORY.JPI_MAPPING} WHERE {JPI} = {URL}"; //$NON-NLS-1$
	}

	public void setParameters(PreparedStatement ps, IDbProvider provider) {
		// the statement has no parameters
	}

	public IItemHandle getItemHandle() {
		// The delete concerns no single item, so there is no handle.
		return null;
	}
}
