package com.ibm.team.repository.service.mapping.internal.util;

import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.service.db.provider.IDbProvider;
import com.ibm.team.repository.service.internal.dataaccess.IRow;

import java.sql.PreparedStatement;

/**
 * The delete of all queryable URL mappings.
 */
public class QueryableJPIMappingRemover implements IRow {

	public String getStatement() {
		// There is no WHERE, so every mapping row is deleted.
		return "DELETE FROM {REPOSITORY.JPI_MAPPING}"; //$NON-NLS-1$
	}

	public void setParameters(PreparedStatement ps, IDbProvider provider) {
		// the statement has no parameters
	}

	public IItemHandle getItemHandle() {
		// The delete belongs to no item.
		return null;
	}
}
