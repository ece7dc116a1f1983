/*
 * On activation, builds an in-memory JAZZ schema with a PROPERTIES table whose column types come
 * from the connection pool's database provider. It then hands that schema to a builder on a new
 * connection to create the tables. getSchema returns the schema built here and returns null until
 * activate has run.
 */
package com.ibm.team.repository.service.internal.schemagen;

import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.db.provider.IDbProvider;
import com.ibm.team.repository.service.internal.db.util.JdbcDB;
import com.ibm.team.repository.service.internal.rdb.IConnectionPoolService;
import com.ibm.team.repository.service.internal.rdb.IConnectionRunnable;
import com.ibm.team.repository.service.internal.rdb.PluggableJdbcDbBuilder;
import com.ibm.team.repository.service.internal.rdbmodel.Schema;
import com.ibm.team.repository.service.internal.rdbmodel.Table;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Creates the tables of the JAZZ schema on the first start.
 */
public class PersistentMappingService extends AbstractService implements IPersistentMappingService {

	/**
	 * The value column gets the full 4000 characters, and the key column a quarter of that: 4000 /
	 * 4 = 1000.
	 */
	private static final int MAX_LENGTH = 4000;

	private Schema schema;

	@Override
	protected void activate() {
		final IConnectionPoolService connectionPool = getService(IConnectionPoolService.class);
		IDbProvider provider = connectionPool.getProvider();
		schema = new Schema("JAZZ"); //$NON-NLS-1$
		Table properties = schema.addTable("PROPERTIES"); //$NON-NLS-1$
		properties.setPrimaryKey(properties.addColumn("PROP_KEY", provider.getVariableStringColumnType(MAX_LENGTH / 4), false)); //$NON-NLS-1$
		properties.addColumn("PROP_VALUE", provider.getVariableStringColumnType(MAX_LENGTH), true); //$NON-NLS-1$
		try {
			connectionPool.withNewConnection(new IConnectionRunnable<Object>() {
				public Object run(Connection connection) throws TeamRepositoryException {
					try {
						// The builder's result is only passed back through withNewConnection and
						// is not used by activate.
						return new PluggableJdbcDbBuilder(new JdbcDB(connection), schema, connectionPool.getProvider()).createOnlyNewTables();
					} catch (SQLException e) {
						// run may only throw TeamRepositoryException, so the SQLException is
						// wrapped to get out of it.
						throw new InternalRepositoryException("Failed to create the tables of the JAZZ schema", e); //$NON-NLS-1$
					}
				}
			});
		} catch (TeamRepositoryException e) {
			// activate declares no checked exceptions, so a failure to create the tables is
			// rethrown unchecked and activation fails.
			throw new IllegalStateException(e);
		}
	}

	public Schema getSchema() {
		return schema;
	}
}
