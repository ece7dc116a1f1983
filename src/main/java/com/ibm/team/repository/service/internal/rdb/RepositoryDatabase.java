package com.ibm.team.repository.service.internal.rdb;

import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.internal.util.ItemUtil;
import com.ibm.team.repository.common.model.RepositoryPackage;
import com.ibm.team.repository.service.internal.dataaccess.ItemTypesToDBIDs;
import com.ibm.team.repository.service.internal.dataaccess.RepositoryQueryRewriter;
import com.ibm.team.repository.service.db.provider.IDbProvider;
import com.ibm.team.repository.service.internal.ITransactionStatus;
import com.ibm.team.repository.service.internal.TransactionStatus;
import com.ibm.team.repository.service.internal.db.util.JdbcDB;
import com.ibm.team.repository.service.internal.rdbmodel.Schema;
import com.ibm.team.repository.service.internal.rdbmodel.Table;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

/**
 * The repository database of the server: the tables of the REPOSITORY schema that hold the items
 * (created on the first start), and the transaction each thread runs on it. A transaction is begun
 * and ended by whoever runs it; the data layer's caches keep its changes apart until it ends:
 *
 * <pre>
 * ITransactionStatus txn = database.beginTransaction();
 * boolean committed = false;
 * try {
 *     ... work on a connection with auto-commit off, then commit it ...
 *     committed = true;
 * } finally {
 *     database.endTransaction(committed);
 * }
 * </pre>
 */
public class RepositoryDatabase {

	public static final String SCHEMA = "REPOSITORY"; //$NON-NLS-1$

	/**
	 * volatile, so a database set on one thread is seen by every other thread without locking.
	 */
	private static volatile RepositoryDatabase currentDatabase;

	private final IDbProvider provider;
	private final IConnectionPoolService connectionPool;
	/**
	 * Each thread sees only its own transaction, so the begin and the end must run on the same
	 * thread.
	 */
	private final ThreadLocal<TransactionStatus> transactions = new ThreadLocal<TransactionStatus>();

	public RepositoryDatabase(IDbProvider provider, IConnectionPoolService connectionPool) {
		this.provider = provider;
		this.connectionPool = connectionPool;
	}

	/**
	 * @return whether the repository holds a mapping of a JPI to its URL
	 */
	public boolean hasJPIMappings() throws TeamRepositoryException {
		final int jpiMappingType = ItemTypesToDBIDs.INSTANCE.getDBID(ItemUtil.itemTypeFor(RepositoryPackage.eINSTANCE.getJPIMapping()));
		return connectionPool.withCurrentConnection(new IConnectionRunnable<Boolean>() {
			public Boolean run(Connection connection) throws TeamRepositoryException {
				// Only existence is asked: any ITEM_TYPES row of the JPI mapping type counts as a
				// mapping.
				try (PreparedStatement ps = connection.prepareStatement(new RepositoryQueryRewriter(provider).rewriteQuery("SELECT 1 FROM {REPOSITORY.ITEM_TYPES} WHERE {ITEM_TYPE_DBID} = ?"))) { //$NON-NLS-1$
					ps.setInt(1, jpiMappingType);
					try (ResultSet rs = ps.executeQuery()) {
						// rs.next() is true as soon as one row matches.
						return Boolean.valueOf(rs.next());
					}
				} catch (SQLException e) {
					throw new InternalRepositoryException("Failed to look for JPI mappings", e); //$NON-NLS-1$
				}
			}
		}).booleanValue();
	}

	/**
	 * @return the database of the running server, or null before it is set up
	 */
	public static RepositoryDatabase getCurrentDatabase() {
		return currentDatabase;
	}

	/**
	 * @param database the database of the running server, or null when it stops
	 */
	public static void setCurrentDatabase(RepositoryDatabase database) {
		currentDatabase = database;
	}

	/**
	 * @return the transaction the current thread runs, or null if it runs none
	 */
	public ITransactionStatus getCurrentTransactionStatus() {
		return transactions.get();
	}

	/**
	 * Begins a transaction on the current thread.
	 *
	 * @throws IllegalStateException if the thread runs one already
	 */
	public ITransactionStatus beginTransaction() {
		// Nesting is refused, since a second begin would overwrite the status of the first
		// transaction.
		if (transactions.get() != null) {
			throw new IllegalStateException("The thread runs a transaction already: " + transactions.get()); //$NON-NLS-1$
		}
		TransactionStatus status = new TransactionStatus();
		transactions.set(status);
		return status;
	}

	/**
	 * Ends the transaction of the current thread.
	 *
	 * @param committed whether it committed; false if it rolled back
	 * @throws IllegalStateException if the thread runs none
	 */
	public void endTransaction(boolean committed) {
		TransactionStatus status = transactions.get();
		if (status == null) {
			throw new IllegalStateException("The thread runs no transaction"); //$NON-NLS-1$
		}
		// The thread-local is cleared before txnDone runs. The thread then counts as running no
		// transaction, and can begin another, even if txnDone throws.
		transactions.remove();
		status.txnDone(committed);
	}

	/**
	 * @return the tables that hold the items: their types, their states as serialized documents,
	 *         their current states and the items deleted
	 */
	public Schema getRepositorySchema() {
		// Column types come from the provider, so the same tables map onto each database.
		String uuid = provider.getUuidTypeName();
		String integer = provider.getColumnType(Types.INTEGER);
		String timestamp = provider.getColumnType(Types.TIMESTAMP);
		Schema schema = new Schema(SCHEMA);

		Table types = schema.addTable("ITEM_TYPES"); //$NON-NLS-1$
		// One row per item, keyed by the item id.
		types.setPrimaryKey(types.addColumn("ITEM_UUID", uuid, false)); //$NON-NLS-1$
		types.addColumn("ITEM_TYPE_DBID", integer, false); //$NON-NLS-1$
		types.addIndex("ITEM_TYPES_TYPE_IDX", false, "ITEM_TYPE_DBID"); //$NON-NLS-1$ //$NON-NLS-2$

		Table states = schema.addTable("ITEM_STATES"); //$NON-NLS-1$
		states.addColumn("ITEM_UUID", uuid, false); //$NON-NLS-1$
		// Keyed by the state id; an item has many states, so ITEM_UUID is indexed but not unique.
		states.setPrimaryKey(states.addColumn("KEY_UUID", uuid, false)); //$NON-NLS-1$
		states.addColumn("ITEM_TYPE_DBID", integer, false); //$NON-NLS-1$
		// MODIFIED may be NULL. It is the second column of the type index below.
		states.addColumn("MODIFIED", timestamp, true); //$NON-NLS-1$
		states.addColumn("VAL_ENCODING", integer, false); //$NON-NLS-1$
		states.addColumn("ITEM_VALUE", provider.getColumnType(Types.BLOB), false); //$NON-NLS-1$
		states.addIndex("ITEM_STATES_ITEM_IDX", false, "ITEM_UUID"); //$NON-NLS-1$ //$NON-NLS-2$
		states.addIndex("ITEM_STATES_TYPE_IDX", false, "ITEM_TYPE_DBID", "MODIFIED"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

		Table currents = schema.addTable("ITEM_CURRENTS"); //$NON-NLS-1$
		// One row per item, naming its current state.
		currents.setPrimaryKey(currents.addColumn("ITEM_UUID", uuid, false)); //$NON-NLS-1$
		currents.addColumn("STATE_UUID", uuid, false); //$NON-NLS-1$

		// There is no primary key, and the item index is not unique, so an item id may appear here
		// more than once.
		Table deleted = schema.addTable("DELETED_ITEMS"); //$NON-NLS-1$
		deleted.addColumn("ITEM_UUID", uuid, false); //$NON-NLS-1$
		deleted.addColumn("ITEM_TYPE_DBID", integer, false); //$NON-NLS-1$
		deleted.addColumn("DELETED_WHEN", timestamp, false); //$NON-NLS-1$
		deleted.addColumn("DELETED_BY", uuid, true); //$NON-NLS-1$
		deleted.addIndex("DELETED_ITEMS_ITEM_IDX", false, "ITEM_UUID"); //$NON-NLS-1$ //$NON-NLS-2$
		deleted.addIndex("DELETED_ITEMS_TYPE_IDX", false, "ITEM_TYPE_DBID", "DELETED_WHEN"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		return schema;
	}

	/**
	 * Creates the tables of the REPOSITORY schema that do not exist.
	 *
	 * @param conn a connection in auto-commit
	 * @return whether a table was created, as on the first start
	 */
	public boolean createRepositorySchema(Connection conn) throws InternalRepositoryException {
		try {
			// Tables and indexes are checked through the provider before anything is created.
			// Tables that exist are left as they are.
			return new PluggableJdbcDbBuilder(new JdbcDB(conn), getRepositorySchema(), provider).createOnlyNewTables();
		} catch (SQLException e) {
			throw new InternalRepositoryException("Failed to create the tables of the repository", e); //$NON-NLS-1$
		}
	}
}
