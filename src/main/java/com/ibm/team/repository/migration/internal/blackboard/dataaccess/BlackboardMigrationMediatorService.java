package com.ibm.team.repository.migration.internal.blackboard.dataaccess;

import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.marshal.MarshallingException;
import com.ibm.team.repository.common.internal.marshal.impl.EObjectMarshaller;
import com.ibm.team.repository.common.model.Item;
import com.ibm.team.repository.common.model.ItemHandle;
import com.ibm.team.repository.common.model.ItemType;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.migration.blackboard.IArbitraryProperties;
import com.ibm.team.repository.migration.blackboard.IDynamicItemHandle;
import com.ibm.team.repository.migration.internal.blackboard.ArbitraryProperties;
import com.ibm.team.repository.migration.internal.blackboard.DynamicItem;
import com.ibm.team.repository.migration.internal.blackboard.DynamicItemHandle;
import com.ibm.team.repository.migration.internal.blackboard.UnknownProperties;
import com.ibm.team.repository.migration.internal.export.ExportedItem;
import com.ibm.team.repository.service.db.provider.IDbProvider;
import com.ibm.team.repository.service.internal.IComponentMetadataProviderManagerService;
import com.ibm.team.repository.service.internal.dataaccess.IBlackboardMigrationMediatorService;
import com.ibm.team.repository.service.internal.dataaccess.MediatorUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.emf.ecore.EObject;

/**
 * The blackboard of a migration, in tables of the repository database that are created through
 * the database provider when they are first used:
 * <ul>
 * <li>BLACKBOARD_UNKNOWN_ITEMS: imported items whose type this server does not know;</li>
 * <li>BLACKBOARD_DEFERRED_STATES: imported states put aside until what they refer to is
 * imported, each as its marshalled item, with whether it was current and its unknown
 * properties;</li>
 * <li>BLACKBOARD_DELETED_ITEMS: the ids of imported items that were deleted;</li>
 * <li>BLACKBOARD_REPLACEMENTS: the item that replaces an item of an unknown type;</li>
 * <li>BLACKBOARD_UNKNOWN_PROPERTIES: the unknown properties of imported states;</li>
 * <li>BLACKBOARD_ARBITRARY_PROPERTIES: the properties a migration keeps under keys of its own.</li>
 * </ul>
 * The store methods replace what is kept under the same key; the storeNew methods add what is
 * known to be new, and fail if the key is taken.
 */
public class BlackboardMigrationMediatorService implements IBlackboardMigrationMediatorService {

	private static final String SCHEMA = "REPOSITORY"; //$NON-NLS-1$
	private static final String UNKNOWN_ITEMS = SCHEMA + ".BLACKBOARD_UNKNOWN_ITEMS"; //$NON-NLS-1$
	private static final String DEFERRED_STATES = SCHEMA + ".BLACKBOARD_DEFERRED_STATES"; //$NON-NLS-1$
	private static final String DELETED_ITEMS = SCHEMA + ".BLACKBOARD_DELETED_ITEMS"; //$NON-NLS-1$
	private static final String REPLACEMENTS = SCHEMA + ".BLACKBOARD_REPLACEMENTS"; //$NON-NLS-1$
	private static final String UNKNOWN_PROPERTIES = SCHEMA + ".BLACKBOARD_UNKNOWN_PROPERTIES"; //$NON-NLS-1$
	private static final String ARBITRARY_PROPERTIES = SCHEMA + ".BLACKBOARD_ARBITRARY_PROPERTIES"; //$NON-NLS-1$

	/** SQL state of Derby for an object that exists already. */

	private static final String ENCODING = "UTF-8"; //$NON-NLS-1$

	/**
	 * The width of the type name, namespace and property key columns. Longer values fail when the
	 * database writes them.
	 */
	private static final int MAX_NAME_LENGTH = 250;

	/**
	 * The databases (by connection URL) in which the tables were found.
	 */
	private static final Set<String> databasesWithTables = ConcurrentHashMap.newKeySet();

	private final IComponentMetadataProviderManagerService cmpms;

	private final EObjectMarshaller marshaller = new EObjectMarshaller();

	public BlackboardMigrationMediatorService(IComponentMetadataProviderManagerService cmpms) {
		this.cmpms = cmpms;
	}

	/**
	 * @return the item of an unknown type, or null if the blackboard has none with the id
	 */
	public DynamicItem fetchUnknownItem(Connection conn, UUID itemId) throws TeamRepositoryException {
		// ITEM_UUID is the primary key, so there is at most one row.
		List<Object[]> rows = query(conn, "SELECT TYPE_NAME, TYPE_NAMESPACE, STATE_UUID, PROPERTIES FROM " + UNKNOWN_ITEMS + " WHERE ITEM_UUID = ?", //$NON-NLS-1$ //$NON-NLS-2$
				itemId.getUuidValue());
		if (rows.isEmpty()) {
			return null;
		}
		Object[] row = rows.get(0);
		// STATE_UUID may be NULL and then gives a null state id. PROPERTIES is NOT NULL, so
		// readMap gets bytes.
		return new DynamicItem((String) row[0], (String) row[1], itemId, toUuid(row[2]), new UnknownProperties(readMap((byte[]) row[3])));
	}

	public void storeUnknownItem(Connection conn, DynamicItem dynamicItem) throws TeamRepositoryException {
		// Replacing is a delete then an insert on the caller's connection. The pair is atomic only
		// if the caller runs it in one transaction.
		update(conn, "DELETE FROM " + UNKNOWN_ITEMS + " WHERE ITEM_UUID = ?", dynamicItem.getItemId().getUuidValue()); //$NON-NLS-1$ //$NON-NLS-2$
		update(conn, "INSERT INTO " + UNKNOWN_ITEMS + " (ITEM_UUID, STATE_UUID, TYPE_NAME, TYPE_NAMESPACE, PROPERTIES) VALUES (?, ?, ?, ?, ?)", //$NON-NLS-1$ //$NON-NLS-2$
				dynamicItem.getItemId().getUuidValue(), uuidValue(dynamicItem.getStateId()), dynamicItem.getTypeName(),
				dynamicItem.getTypeNamespace(), writeMap(dynamicItem.getProperties().getProperties()));
	}

	public void storeDeferredItem(Connection conn, Item item, boolean isCurrent, UnknownProperties unknownProperties) throws TeamRepositoryException {
		// STATE_UUID is the primary key, so this removes at most the one earlier copy of the state
		// before the insert.
		update(conn, "DELETE FROM " + DEFERRED_STATES + " WHERE STATE_UUID = ?", item.getStateId().getUuidValue()); //$NON-NLS-1$ //$NON-NLS-2$
		storeNewDeferredItem(conn, item, isCurrent, unknownProperties);
	}

	/**
	 * @param unknownProperties the properties of the state its type does not have, or null
	 */
	public void storeNewDeferredItem(Connection conn, Item item, boolean isCurrent, UnknownProperties unknownProperties) throws TeamRepositoryException {
		// The type's name and namespace are stored beside the marshalled item, so states can be
		// found by type without demarshalling.
		IItemType type = item.getItemType();
		update(conn, "INSERT INTO " + DEFERRED_STATES //$NON-NLS-1$
				+ " (STATE_UUID, ITEM_UUID, TYPE_NAME, TYPE_NAMESPACE, IS_CURRENT, ITEM_VALUE, UNKNOWN_PROPERTIES) VALUES (?, ?, ?, ?, ?, ?, ?)", //$NON-NLS-1$
				item.getStateId().getUuidValue(), item.getItemId().getUuidValue(), type.getName(), type.getNamespaceURI(),
				Boolean.valueOf(isCurrent), marshal(item), unknownProperties == null ? null : writeMap(unknownProperties.getProperties()));
	}

	/**
	 * @return handles (without state) of the items of the type that have deferred states
	 */
	public List<IItemHandle> fetchDeferredItemsForType(Connection conn, ItemType itemType) throws TeamRepositoryException {
		// DISTINCT because one item may have several deferred states. The handles have no state
		// id.
		List<Object[]> rows = query(conn, "SELECT DISTINCT ITEM_UUID FROM " + DEFERRED_STATES + " WHERE TYPE_NAME = ? AND TYPE_NAMESPACE = ?", //$NON-NLS-1$ //$NON-NLS-2$
				itemType.getName(), itemType.getNamespaceURI());
		List<IItemHandle> result = new ArrayList<IItemHandle>(rows.size());
		for (Object[] row : rows) {
			result.add(itemType.createItemHandle(toUuid(row[0]), null));
		}
		return result;
	}

	/**
	 * @return handles of the deferred states of the item
	 */
	public List<IItemHandle> fetchDeferredItemStates(Connection conn, ItemHandle itemHandle) throws TeamRepositoryException {
		// No ORDER BY, so the states come back in whatever order the database gives.
		List<Object[]> rows = query(conn, "SELECT STATE_UUID FROM " + DEFERRED_STATES + " WHERE ITEM_UUID = ?", itemHandle.getItemId().getUuidValue()); //$NON-NLS-1$ //$NON-NLS-2$
		IItemType type = itemHandle.getItemType();
		List<IItemHandle> result = new ArrayList<IItemHandle>(rows.size());
		for (Object[] row : rows) {
			result.add(type.createItemHandle(itemHandle.getItemId(), toUuid(row[0])));
		}
		return result;
	}

	/**
	 * @return the deferred state the handle names, or null if there is none
	 */
	public ExportedItem fetchDeferredItemState(Connection conn, ItemHandle itemHandle) throws TeamRepositoryException {
		List<Object[]> rows = query(conn, "SELECT IS_CURRENT, ITEM_VALUE FROM " + DEFERRED_STATES + " WHERE STATE_UUID = ?", //$NON-NLS-1$ //$NON-NLS-2$
				itemHandle.getStateId().getUuidValue());
		if (rows.isEmpty()) {
			return null;
		}
		Object[] row = rows.get(0);
		// IS_CURRENT is NOT NULL, so the Boolean is always present.
		return new ExportedItem(demarshal((byte[]) row[1]), ((Boolean) row[0]).booleanValue());
	}

	/**
	 * @return the unknown properties stored with the deferred state, or null if it has none
	 */
	public UnknownProperties fetchDeferredUnknownProperties(Connection conn, ItemHandle itemHandle) throws TeamRepositoryException {
		List<Object[]> rows = query(conn, "SELECT UNKNOWN_PROPERTIES FROM " + DEFERRED_STATES + " WHERE STATE_UUID = ?", //$NON-NLS-1$ //$NON-NLS-2$
				itemHandle.getStateId().getUuidValue());
		// Null both when the state is not deferred and when it was deferred without unknown
		// properties.
		if (rows.isEmpty() || rows.get(0)[0] == null) {
			return null;
		}
		return new UnknownProperties(readMap((byte[]) rows.get(0)[0]));
	}

	public boolean deferredItemExists(Connection conn, ItemHandle itemHandle) throws TeamRepositoryException {
		// True if any state of the item is deferred.
		return !query(conn, "SELECT 1 FROM " + DEFERRED_STATES + " WHERE ITEM_UUID = ?", itemHandle.getItemId().getUuidValue()).isEmpty(); //$NON-NLS-1$ //$NON-NLS-2$
	}

	public boolean deferredItemStateExists(Connection conn, ItemHandle itemHandle) throws TeamRepositoryException {
		return !query(conn, "SELECT 1 FROM " + DEFERRED_STATES + " WHERE STATE_UUID = ?", itemHandle.getStateId().getUuidValue()).isEmpty(); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Records that the item was deleted; recording it again changes nothing.
	 */
	public void storeDeletedItem(Connection conn, IDynamicItemHandle dynamicItemHandle) throws TeamRepositoryException {
		String itemId = dynamicItemHandle.getItemId().getUuidValue();
		// ITEM_UUID is the primary key, so inserting an id already recorded would fail. The check
		// makes a repeat a no-op.
		if (!isItemDeleted(conn, itemId)) {
			update(conn, "INSERT INTO " + DELETED_ITEMS + " (ITEM_UUID) VALUES (?)", itemId); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	public boolean isItemDeleted(Connection conn, String itemId) throws TeamRepositoryException {
		return !query(conn, "SELECT 1 FROM " + DELETED_ITEMS + " WHERE ITEM_UUID = ?", itemId).isEmpty(); //$NON-NLS-1$ //$NON-NLS-2$
	}

	public void storeReplacement(Connection conn, DynamicItemHandle dynamicItemHandle, ItemHandle itemHandle) throws TeamRepositoryException {
		// DYNAMIC_ITEM_UUID is the primary key: one replacement per item of an unknown type.
		update(conn, "DELETE FROM " + REPLACEMENTS + " WHERE DYNAMIC_ITEM_UUID = ?", dynamicItemHandle.getItemId().getUuidValue()); //$NON-NLS-1$ //$NON-NLS-2$
		storeNewReplacement(conn, dynamicItemHandle, itemHandle);
	}

	public void storeNewReplacement(Connection conn, DynamicItemHandle dynamicItemHandle, ItemHandle itemHandle) throws TeamRepositoryException {
		IItemType type = itemHandle.getItemType();
		update(conn, "INSERT INTO " + REPLACEMENTS + " (DYNAMIC_ITEM_UUID, ITEM_UUID, TYPE_NAME, TYPE_NAMESPACE) VALUES (?, ?, ?, ?)", //$NON-NLS-1$ //$NON-NLS-2$
				dynamicItemHandle.getItemId().getUuidValue(), itemHandle.getItemId().getUuidValue(), type.getName(), type.getNamespaceURI());
	}

	/**
	 * @return whether the item is recorded as the replacement of the item of an unknown type
	 */
	public boolean isReplacementItemPresent(Connection conn, DynamicItemHandle dynamicItemHandle, ItemHandle itemHandle) throws TeamRepositoryException {
		// True only if this exact item is the one recorded. A different replacement gives false.
		return !query(conn, "SELECT 1 FROM " + REPLACEMENTS + " WHERE DYNAMIC_ITEM_UUID = ? AND ITEM_UUID = ?", //$NON-NLS-1$ //$NON-NLS-2$
				dynamicItemHandle.getItemId().getUuidValue(), itemHandle.getItemId().getUuidValue()).isEmpty();
	}

	/**
	 * @return a handle to the replacement of the item of an unknown type, or null if it has none
	 * @throws InternalRepositoryException if the type of the replacement is not known here
	 */
	public ItemHandle fetchReplacement(Connection conn, DynamicItemHandle dynamicItemHandle) throws TeamRepositoryException {
		List<Object[]> rows = query(conn, "SELECT ITEM_UUID, TYPE_NAME, TYPE_NAMESPACE FROM " + REPLACEMENTS + " WHERE DYNAMIC_ITEM_UUID = ?", //$NON-NLS-1$ //$NON-NLS-2$
				dynamicItemHandle.getItemId().getUuidValue());
		if (rows.isEmpty()) {
			return null;
		}
		Object[] row = rows.get(0);
		// The type is looked up by the stored name and namespace. It is null if that type is not
		// registered on this server.
		IItemType type = IItemType.IRegistry.INSTANCE.getItemType((String) row[1], (String) row[2]);
		if (type == null) {
			throw new InternalRepositoryException(NLS.bind("The replacement of {0} is of the unknown type {1}.{2}", //$NON-NLS-1$
					new Object[] { dynamicItemHandle, row[2], row[1] }));
		}
		// The handle names the item, not a state.
		return (ItemHandle) type.createItemHandle(toUuid(row[0]), null);
	}

	public void removeAllReplacementItems(Connection conn) throws TeamRepositoryException {
		// Removes every replacement of every item, not just those of one migration.
		update(conn, "DELETE FROM " + REPLACEMENTS); //$NON-NLS-1$
	}

	public void storeUnknownProperties(Connection conn, ItemHandle itemHandle, UnknownProperties unknownProperties) throws TeamRepositoryException {
		String stateId = itemHandle.getStateId().getUuidValue();
		// Replaces what the state had. STATE_UUID is the primary key.
		update(conn, "DELETE FROM " + UNKNOWN_PROPERTIES + " WHERE STATE_UUID = ?", stateId); //$NON-NLS-1$ //$NON-NLS-2$
		update(conn, "INSERT INTO " + UNKNOWN_PROPERTIES + " (STATE_UUID, PROPERTIES) VALUES (?, ?)", stateId, writeMap(unknownProperties.getProperties())); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * @return the unknown properties of the state, or null if none are stored
	 */
	public UnknownProperties fetchUnknownProperties(Connection conn, UUID stateId) throws TeamRepositoryException {
		List<Object[]> rows = query(conn, "SELECT PROPERTIES FROM " + UNKNOWN_PROPERTIES + " WHERE STATE_UUID = ?", stateId.getUuidValue()); //$NON-NLS-1$ //$NON-NLS-2$
		// PROPERTIES is NOT NULL, so an existing row always has bytes to read.
		return rows.isEmpty() ? null : new UnknownProperties(readMap((byte[]) rows.get(0)[0]));
	}

	public void storeArbitraryProperties(Connection conn, String key, ArbitraryProperties arbitraryProperties) throws TeamRepositoryException {
		update(conn, "DELETE FROM " + ARBITRARY_PROPERTIES + " WHERE PROPERTY_KEY = ?", key); //$NON-NLS-1$ //$NON-NLS-2$
		storeNewArbitraryProperties(conn, key, arbitraryProperties);
	}

	public void storeNewArbitraryProperties(Connection conn, String key, ArbitraryProperties arbitraryProperties) throws TeamRepositoryException {
		// PROPERTY_KEY is the primary key, so a key already in use makes the insert fail.
		update(conn, "INSERT INTO " + ARBITRARY_PROPERTIES + " (PROPERTY_KEY, PROPERTIES) VALUES (?, ?)", key, writeMap(arbitraryProperties.getProperties())); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * @return the properties kept under the key, or null if there are none
	 */
	public IArbitraryProperties fetchArbitraryProperties(Connection conn, String key) throws TeamRepositoryException {
		List<Object[]> rows = query(conn, "SELECT PROPERTIES FROM " + ARBITRARY_PROPERTIES + " WHERE PROPERTY_KEY = ?", key); //$NON-NLS-1$ //$NON-NLS-2$
		return rows.isEmpty() ? null : new ArbitraryProperties(readMap((byte[]) rows.get(0)[0]));
	}

	private byte[] marshal(Item item) throws InternalRepositoryException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			// The item is marshalled as its EObject adapter, with ENCODING matching demarshal.
			marshaller.marshalObjectToOutputStream((EObject) item.getAdapter(EObject.class), out, ENCODING);
		} catch (MarshallingException e) {
			throw new InternalRepositoryException(NLS.bind("Failed to marshal the deferred state {0}", item), e); //$NON-NLS-1$
		}
		return out.toByteArray();
	}

	private Item demarshal(byte[] value) throws InternalRepositoryException {
		try {
			return (Item) marshaller.demarshalInputStreamToObject(new ByteArrayInputStream(value), ENCODING);
		} catch (MarshallingException e) {
			throw new InternalRepositoryException("Failed to demarshal a deferred state", e); //$NON-NLS-1$
		}
	}

	/**
	 * Properties are written in their order as the count, then each name and value as UTF-8
	 * bytes preceded by their length, -1 for a null value.
	 */
	private static byte[] writeMap(Map<String, String> properties) throws InternalRepositoryException {
		// For example, {"a" = "xy"} gives 15 bytes: count 1 (4), length 1 (4) and "a" (1), then
		// length 2 (4) and "xy" (2). Order follows the map's iteration.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		try {
			out.writeInt(properties.size());
			for (Map.Entry<String, String> entry : properties.entrySet()) {
				writeString(out, entry.getKey());
				writeString(out, entry.getValue());
			}
			out.flush();
		} catch (IOException e) {
			throw new InternalRepositoryException("Failed to write properties", e); //$NON-NLS-1$
		}
		return bytes.toByteArray();
	}

	private static void writeString(DataOutputStream out, String value) throws IOException {
		if (value == null) {
			out.writeInt(-1);
			return;
		}
		// The length is in bytes, not chars. "é" takes 2 bytes.
		byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
		out.writeInt(bytes.length);
		out.write(bytes);
	}

	private static Map<String, String> readMap(byte[] value) throws InternalRepositoryException {
		Map<String, String> properties = new LinkedHashMap<String, String>();
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(value));
		try {
			// Truncated bytes end in an EOFException, which is reported as a failure to read.
			int count = in.readInt();
			for (int i = 0; i < count; i++) {
				String name = readString(in);
				// Names are read in written order. A repeated name keeps its last value.
				properties.put(name, readString(in));
			}
		} catch (IOException e) {
			throw new InternalRepositoryException("Failed to read properties", e); //$NON-NLS-1$
		}
		return properties;
	}

	private static String readString(DataInputStream in) throws IOException {
		int length = in.readInt();
		// -1 is the mark writeString uses for null, and null may be a name as well as a value.
		if (length < 0) {
			return null;
		}
		byte[] bytes = new byte[length];
		in.readFully(bytes);
		return new String(bytes, StandardCharsets.UTF_8);
	}

	private static String uuidValue(UUID uuid) {
		return uuid == null ? null : uuid.getUuidValue();
	}

	private static UUID toUuid(Object value) {
		// trim drops any padding that a fixed-width column type adds to the stored id.
		return value == null ? null : UUID.valueOf(((String) value).trim());
	}

	/**
	 * @return the rows, each as its column values: strings, booleans, and the bytes of large
	 *         objects
	 */
	private List<Object[]> query(Connection conn, String sql, Object... parameters) throws TeamRepositoryException {
		// Every statement first makes sure the tables exist. After they are found once, this costs
		// one set lookup.
		ensureTables(conn);
		List<Object[]> rows = new ArrayList<Object[]>();
		try {
			PreparedStatement ps = conn.prepareStatement(sql);
			try {
				setParameters(ps, parameters);
				ResultSet rs = ps.executeQuery();
				try {
					int columns = rs.getMetaData().getColumnCount();
					while (rs.next()) {
						Object[] row = new Object[columns];
						for (int i = 0; i < columns; i++) {
							// JDBC columns count from 1.
							row[i] = readColumn(rs, i + 1);
						}
						rows.add(row);
					}
				} finally {
					rs.close();
				}
			} finally {
				ps.close();
			}
		} catch (SQLException e) {
			throw new InternalRepositoryException(NLS.bind("Failed to read the blackboard: {0}", sql), e); //$NON-NLS-1$
		} catch (IOException e) {
			throw new InternalRepositoryException(NLS.bind("Failed to read the blackboard: {0}", sql), e); //$NON-NLS-1$
		}
		return rows;
	}

	private static Object readColumn(ResultSet rs, int column) throws SQLException, IOException {
		int type = rs.getMetaData().getColumnType(column);
		// A BLOB is read fully into memory. A SQL NULL gives null.
		if (type == Types.BLOB) {
			InputStream in = rs.getBinaryStream(column);
			if (in == null) {
				return null;
			}
			try {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
					out.write(buffer, 0, n);
				}
				return out.toByteArray();
			} finally {
				in.close();
			}
		}
		if (type == Types.BOOLEAN) {
			boolean value = rs.getBoolean(column);
			// wasNull tells a NULL column from false.
			return rs.wasNull() ? null : Boolean.valueOf(value);
		}
		if (type == Types.INTEGER) {
			// A SQL NULL comes back as 0 here. Results of "SELECT 1" are only checked for being
			// empty.
			return Integer.valueOf(rs.getInt(column));
		}
		// All other columns, the UUID columns among them, are read as strings.
		return rs.getString(column);
	}

	private int update(Connection conn, String sql, Object... parameters) throws TeamRepositoryException {
		ensureTables(conn);
		try {
			PreparedStatement ps = conn.prepareStatement(sql);
			try {
				setParameters(ps, parameters);
				return ps.executeUpdate();
			} finally {
				ps.close();
			}
		} catch (SQLException e) {
			throw new InternalRepositoryException(NLS.bind("Failed to write the blackboard: {0}", sql), e); //$NON-NLS-1$
		}
	}

	private static void setParameters(PreparedStatement ps, Object[] parameters) throws SQLException {
		for (int i = 0; i < parameters.length; i++) {
			Object value = parameters[i];
			// The order matters only among non-null types. instanceof is false for null, so null
			// reaches the setNull branch.
			if (value instanceof byte[]) {
				ps.setBytes(i + 1, (byte[]) value);
			} else if (value instanceof Boolean) {
				ps.setBoolean(i + 1, ((Boolean) value).booleanValue());
			} else if (value == null) {
				// setNull needs the SQL type, taken from the statement's parameter metadata.
				ps.setNull(i + 1, ps.getParameterMetaData().getParameterType(i + 1));
			} else {
				// Any other value must be a String, or the cast throws ClassCastException.
				ps.setString(i + 1, (String) value);
			}
		}
	}

	/**
	 * Creates the tables, with the column types of the database provider, if the database has
	 * none yet. Tables created here are not recorded as found, since the transaction that created
	 * them may still roll back.
	 */
	private void ensureTables(Connection conn) throws TeamRepositoryException {
		try {
			// Keyed by connection URL, so the cache is shared by every connection and every
			// instance using that database.
			String database = conn.getMetaData().getURL();
			if (databasesWithTables.contains(database)) {
				return;
			}
			IDbProvider provider = cmpms.getDbProvider();
			// Only the table created last is checked. Its presence means the earlier CREATE
			// statements all ran.
			if (provider.tablesInSchema(conn, SCHEMA).contains("BLACKBOARD_ARBITRARY_PROPERTIES")) { //$NON-NLS-1$
				// Recorded only when found, never right after creating, so a rollback cannot leave
				// a wrong entry.
				databasesWithTables.add(database);
				return;
			}
			String uuid = provider.getUuidTypeName();
			String name = provider.getVariableStringColumnType(MAX_NAME_LENGTH);
			String blob = provider.getColumnType(Types.BLOB);
			String bool = provider.getColumnType(Types.BOOLEAN);
			String[] ddl = {
					"CREATE TABLE " + UNKNOWN_ITEMS + " (ITEM_UUID " + uuid + " NOT NULL, STATE_UUID " + uuid + ", TYPE_NAME " + name //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
							+ " NOT NULL, TYPE_NAMESPACE " + name + " NOT NULL, PROPERTIES " + blob + " NOT NULL, PRIMARY KEY (ITEM_UUID))", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					"CREATE TABLE " + DEFERRED_STATES + " (STATE_UUID " + uuid + " NOT NULL, ITEM_UUID " + uuid + " NOT NULL, TYPE_NAME " + name //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
							+ " NOT NULL, TYPE_NAMESPACE " + name + " NOT NULL, IS_CURRENT " + bool + " NOT NULL, ITEM_VALUE " + blob //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
							+ " NOT NULL, UNKNOWN_PROPERTIES " + blob + ", PRIMARY KEY (STATE_UUID))", //$NON-NLS-1$ //$NON-NLS-2$
					"CREATE INDEX " + DEFERRED_STATES + "_ITEM ON " + DEFERRED_STATES + " (ITEM_UUID)", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					"CREATE INDEX " + DEFERRED_STATES + "_TYPE ON " + DEFERRED_STATES + " (TYPE_NAMESPACE, TYPE_NAME)", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					"CREATE TABLE " + DELETED_ITEMS + " (ITEM_UUID " + uuid + " NOT NULL, PRIMARY KEY (ITEM_UUID))", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					"CREATE TABLE " + REPLACEMENTS + " (DYNAMIC_ITEM_UUID " + uuid + " NOT NULL, ITEM_UUID " + uuid + " NOT NULL, TYPE_NAME " + name //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
							+ " NOT NULL, TYPE_NAMESPACE " + name + " NOT NULL, PRIMARY KEY (DYNAMIC_ITEM_UUID))", //$NON-NLS-1$ //$NON-NLS-2$
					"CREATE TABLE " + UNKNOWN_PROPERTIES + " (STATE_UUID " + uuid + " NOT NULL, PROPERTIES " + blob + " NOT NULL, PRIMARY KEY (STATE_UUID))", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
					// created last: its presence tells that all are there
					"CREATE TABLE " + ARBITRARY_PROPERTIES + " (PROPERTY_KEY " + name + " NOT NULL, PROPERTIES " + blob + " NOT NULL, PRIMARY KEY (PROPERTY_KEY))", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			};
			MediatorUtils.createTables(conn, ddl);
		} catch (SQLException e) {
			throw new InternalRepositoryException("Failed to create the tables of the migration blackboard", e); //$NON-NLS-1$
		}
	}
}
