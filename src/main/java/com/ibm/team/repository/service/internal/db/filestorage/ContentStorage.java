package com.ibm.team.repository.service.internal.db.filestorage;

import com.ibm.team.repository.common.ContentNotFound;
import com.ibm.team.repository.common.ContentStorageException;
import com.ibm.team.repository.common.IAuditable;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.LineDelimiter;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.Content;
import com.ibm.team.repository.common.model.Item;
import com.ibm.team.repository.common.model.ItemHandle;
import com.ibm.team.repository.common.model.ItemType;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.common.utils.HashCode;
import com.ibm.team.repository.service.db.provider.IDbProvider;
import com.ibm.team.repository.service.internal.IContentClaimInfo;
import com.ibm.team.repository.service.internal.IRepositoryDataMediator;
import com.ibm.team.repository.service.internal.IStoredContentExtractor;
import com.ibm.team.repository.service.internal.MediatorDependencies;
import com.ibm.team.repository.service.internal.dataaccess.ItemTypesToDBIDs;
import com.ibm.team.repository.service.internal.permission.read.content.IContentReadPermissionChecker;
import com.ibm.team.repository.service.internal.dataaccess.MediatorUtils;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.emf.ecore.EObject;

/**
 * The contents of the repository, kept in the table REPOSITORY.CONTENT_STORAGE of the repository
 * database, one row per content. The stored bytes are kept exactly as they are given, with the
 * compression method that encodes them, and the table is created through the database provider
 * when it is first used. A content is stored unclaimed, owned by the contributor who stored it;
 * the item that references it then claims it.
 * <p>
 * An instance works on the connection of one transaction, and leaves alone the contents of the
 * items with changes still pending in it.
 */
public class ContentStorage {

	/**
	 * Fetches the current state of an item, as the transaction sees it.
	 */
	public interface ItemFetcher {

		/**
		 * @return the current state, or null if the item does not exist
		 */
		Item doFetchItem(ItemHandle itemHandle) throws TeamRepositoryException;
	}

	private static final Log logger = LogFactory.getLog(ContentStorage.class);

	private static final String SCHEMA = "REPOSITORY"; //$NON-NLS-1$
	private static final String TABLE = "CONTENT_STORAGE"; //$NON-NLS-1$
	private static final String QUALIFIED_TABLE = SCHEMA + '.' + TABLE;

	/** SQL state of Derby for an object that exists already. */

	private static final String METADATA_COLUMNS = "CONTENT_UUID, CLAIMED, OWNER_UUID, OWNER_TYPE_DBID, CONTENT_LENGTH, " //$NON-NLS-1$
			+ "STORED_LENGTH, CONTENT_TYPE, LINE_DELIMITER, MODIFIED, PARENT_UUID, COMPRESSION_METHOD, HASH_CODE, CHARACTER_ENCODING"; //$NON-NLS-1$

	/**
	 * The column order here fixes the indexes toStoredContent reads, 1 to 13; CONTENT_VALUE comes
	 * last, as index 14.
	 */
	private static final String SELECT_METADATA = "SELECT " + METADATA_COLUMNS + " FROM " + QUALIFIED_TABLE + " WHERE CONTENT_UUID = ?"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

	private static final String SELECT_CONTENT = "SELECT " + METADATA_COLUMNS + ", CONTENT_VALUE FROM " + QUALIFIED_TABLE + " WHERE CONTENT_UUID = ?"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

	/**
	 * Fourteen placeholders: the metadata columns in their order, then CONTENT_VALUE.
	 */
	private static final String INSERT = "INSERT INTO " + QUALIFIED_TABLE + " (" + METADATA_COLUMNS + ", CONTENT_VALUE) " //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			+ "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)"; //$NON-NLS-1$

	/**
	 * CLAIMED and the owner columns are left out, so a content keeps its claim through an update.
	 */
	private static final String UPDATE_VALUE = "UPDATE " + QUALIFIED_TABLE + " SET CONTENT_LENGTH = ?, STORED_LENGTH = ?, " //$NON-NLS-1$ //$NON-NLS-2$
			+ "CONTENT_TYPE = ?, LINE_DELIMITER = ?, MODIFIED = ?, PARENT_UUID = ?, COMPRESSION_METHOD = ?, HASH_CODE = ?, " //$NON-NLS-1$
			+ "CHARACTER_ENCODING = ?, CONTENT_VALUE = ? WHERE CONTENT_UUID = ?"; //$NON-NLS-1$

	/**
	 * The condition on CLAIMED makes the change happen at most once when transactions race. A
	 * count of 0 means the content is missing or already in the requested state.
	 */
	private static final String CLAIM = "UPDATE " + QUALIFIED_TABLE + " SET CLAIMED = ?, OWNER_UUID = ?, OWNER_TYPE_DBID = ?, MODIFIED = ? " //$NON-NLS-1$ //$NON-NLS-2$
			+ "WHERE CONTENT_UUID = ? AND CLAIMED = ?"; //$NON-NLS-1$

	private static final String SELECT_CONTENT_OF_OWNER = "SELECT CONTENT_UUID FROM " + QUALIFIED_TABLE + " WHERE CLAIMED = ? AND OWNER_UUID = ?"; //$NON-NLS-1$ //$NON-NLS-2$

	private static final String SELECT_OWNERS = "SELECT DISTINCT OWNER_UUID, OWNER_TYPE_DBID FROM " + QUALIFIED_TABLE + " WHERE CLAIMED = ?"; //$NON-NLS-1$ //$NON-NLS-2$

	private static final String DELETE = "DELETE FROM " + QUALIFIED_TABLE + " WHERE CONTENT_UUID = ?"; //$NON-NLS-1$ //$NON-NLS-2$

	/**
	 * These lengths size the columns created in createTable; longer values do not fit them.
	 */
	private static final int MAX_TYPE_LENGTH = 250;
	private static final int MAX_NAME_LENGTH = 32;
	private static final int HASH_LENGTH = 40;

	/**
	 * The databases (by connection URL) in which the table was found; the check is made once per
	 * database.
	 */
	private static final Set<String> databasesWithTable = ConcurrentHashMap.newKeySet();

	private final Connection connection;
	private final MediatorDependencies dependencies;
	private final Set<UUID> itemsWithPendingChanges;

	/**
	 * Per instance, so an instance checks the table at most once.
	 */
	private boolean tableChecked;

	/**
	 * @param itemsWithPendingChanges the ids of the items whose changes the transaction has not
	 *            written yet; their contents are not removed as unreferenced
	 */
	public ContentStorage(Connection connection, MediatorDependencies dependencies, Set<UUID> itemsWithPendingChanges) {
		this.connection = connection;
		this.dependencies = dependencies;
		this.itemsWithPendingChanges = itemsWithPendingChanges;
	}

	public boolean contentExists(UUID contentId) throws ContentStorageException {
		return readMetadata(contentId) != null;
	}

	/**
	 * Stores a new content with its bytes, read from its stream to the stored length.
	 * 
	 * @return the number of rows written: 1
	 */
	public int saveContent(StoredContent content) throws ContentStorageException {
		ensureTable();
		// A content given without a time is stamped with the time service, the same clock setClaim
		// uses.
		Timestamp modified = content.getModified() != null ? content.getModified() : now();
		try {
			PreparedStatement ps = connection.prepareStatement(INSERT);
			try {
				ps.setString(1, content.getContentId().getUuidValue());
				ps.setBoolean(2, content.isClaimed());
				setUuid(ps, 3, content.getOwnerId());
				ps.setInt(4, content.getOwnerTypeDbId());
				ps.setLong(5, content.getLength());
				ps.setLong(6, content.getStoredLength());
				ps.setString(7, content.getContentType());
				// The column is NOT NULL, so a missing delimiter is stored as LINE_DELIMITER_NONE.
				// compressionMethod likewise stores NONE.
				ps.setString(8, lineDelimiter(content).name());
				getProvider().setTimestampArg(ps, 9, modified);
				setUuid(ps, 10, content.getParentId());
				ps.setString(11, compressionMethod(content).name());
				ps.setString(12, content.getHashCode() == null ? null : content.getHashCode().getHashValue());
				ps.setString(13, content.getEncoding());
				// The stream is read up to the stored length, not the content length.
				setValue(ps, 14, content);
				return ps.executeUpdate();
			} finally {
				ps.close();
			}
		} catch (SQLException e) {
			throw new ContentStorageException(NLS.bind("Failed to store the content {0}", content.getContentId()), e); //$NON-NLS-1$
		}
	}

	/**
	 * Replaces the bytes and the description of a stored content; who owns it stays as it is.
	 * 
	 * @return the id of the content
	 * @throws ContentStorageException if the content does not exist
	 */
	public UUID updateContent(StoredContent content) throws ContentStorageException {
		ensureTable();
		Timestamp modified = content.getModified() != null ? content.getModified() : now();
		int count;
		try {
			PreparedStatement ps = connection.prepareStatement(UPDATE_VALUE);
			try {
				ps.setLong(1, content.getLength());
				ps.setLong(2, content.getStoredLength());
				ps.setString(3, content.getContentType());
				ps.setString(4, lineDelimiter(content).name());
				getProvider().setTimestampArg(ps, 5, modified);
				setUuid(ps, 6, content.getParentId());
				ps.setString(7, compressionMethod(content).name());
				ps.setString(8, content.getHashCode() == null ? null : content.getHashCode().getHashValue());
				ps.setString(9, content.getEncoding());
				setValue(ps, 10, content);
				ps.setString(11, content.getContentId().getUuidValue());
				count = ps.executeUpdate();
			} finally {
				ps.close();
			}
		} catch (SQLException e) {
			throw new ContentStorageException(NLS.bind("Failed to update the content {0}", content.getContentId()), e); //$NON-NLS-1$
		}
		// No row with this id was updated.
		if (count == 0) {
			throw new ContentStorageException(NLS.bind("The content {0} does not exist", content.getContentId())); //$NON-NLS-1$
		}
		return content.getContentId();
	}

	/**
	 * Hands the content with its stored bytes to the extractor.
	 * 
	 * @throws ContentNotFound if the content does not exist
	 */
	public void readContent(UUID contentId, IStoredContentExtractor extractor) throws TeamRepositoryException {
		ensureTable();
		try {
			PreparedStatement ps = connection.prepareStatement(SELECT_CONTENT);
			try {
				visitContent(ps, contentId, true, extractor::extract);
			} finally {
				ps.close();
			}
		} catch (SQLException e) {
			throw new ContentStorageException(NLS.bind("Failed to read the content {0}", contentId), e); //$NON-NLS-1$
		}
	}

	/**
	 * Hands each content to the receiver, in the order of the ids, after the permission checker
	 * has allowed it.
	 * 
	 * @param withData whether the contents carry their stored bytes, or their metadata only
	 * @param permissionChecker the checker of the read permission, or null to read without check
	 * @throws ContentNotFound if one of the contents does not exist; the contents before it have
	 *             been handed out
	 */
	public void visitContentById(List<UUID> contentIds, boolean withData, IRepositoryDataMediator.IContentReceiver receiver,
			IContentReadPermissionChecker permissionChecker) throws TeamRepositoryException {
		ensureTable();
		try {
			// One statement serves all the ids; withData decides whether CONTENT_VALUE is
			// selected.
			PreparedStatement ps = connection.prepareStatement(withData ? SELECT_CONTENT : SELECT_METADATA);
			try {
				for (UUID contentId : contentIds) {
					visitContent(ps, contentId, withData, content -> {
						// The check runs before the receiver sees the content.
						if (permissionChecker != null) {
							permissionChecker.checkReadPermission(content);
						}
						receiver.receiveContent(content);
					});
				}
			} finally {
				ps.close();
			}
		} catch (SQLException e) {
			throw new ContentStorageException(NLS.bind("Failed to read the contents {0}", contentIds), e); //$NON-NLS-1$
		}
	}

	/**
	 * Hands the content the statement selects by its id to the receiver, closing its stream
	 * after.
	 * 
	 * @throws ContentNotFound if the content does not exist
	 */
	private void visitContent(PreparedStatement ps, UUID contentId, boolean withData, IRepositoryDataMediator.IContentReceiver receiver)
			throws SQLException, TeamRepositoryException {
		ps.setString(1, contentId.getUuidValue());
		ResultSet rs = ps.executeQuery();
		try {
			// A missing id ends a visit of several ids at this point.
			if (!rs.next()) {
				throw new ContentNotFound(NLS.bind("The content {0} does not exist", contentId)); //$NON-NLS-1$
			}
			StoredContent content = toStoredContent(rs, withData);
			try {
				receiver.receiveContent(content);
			} finally {
				// The stream is closed once the receiver returns or fails, so a receiver must not
				// keep it for later.
				closeStream(content);
			}
		} finally {
			rs.close();
		}
	}

	/**
	 * @return the content the given one was derived from, or null if it has none or does not
	 *         exist
	 */
	public UUID getDeltaPredecessor(UUID contentId) throws ContentStorageException {
		StoredContent content = readMetadata(contentId);
		return content == null ? null : content.getParentId();
	}

	/**
	 * @return who owns the content, or null if it does not exist
	 */
	public IContentClaimInfo getClaimInfo(UUID contentId) throws ContentStorageException {
		return readMetadata(contentId);
	}

	/**
	 * @param contents the contents, given as {@link IContent} or as {@link UUID}
	 * @return the metadata of those of the contents that exist, in the order given
	 */
	public List<StoredContent> getContentMetadata(List<?> contents) throws TeamRepositoryException {
		List<StoredContent> result = new ArrayList<StoredContent>(contents.size());
		for (Object content : contents) {
			// Any element that is not an IContent is cast to UUID; an element of any other type
			// throws ClassCastException.
			UUID contentId = content instanceof IContent ? ((IContent) content).getContentId() : (UUID) content;
			StoredContent metadata = readMetadata(contentId);
			// Missing contents are skipped, so the result may be shorter than the list given.
			if (metadata != null) {
				result.add(metadata);
			}
		}
		return result;
	}

	/**
	 * Makes the item the owner of a content it references. Unclaimed content is claimed; content
	 * the item has claimed before is confirmed. Content claimed by another item is refused,
	 * except on import, where items come with the contents they shared in the repository they
	 * were exported from.
	 * 
	 * @return false if the content does not exist
	 * @throws ContentStorageException if the content belongs to another item
	 */
	public boolean claimOrConfirmContent(Content content, UUID itemId, int itemTypeDbId, boolean isImport) throws TeamRepositoryException {
		UUID contentId = content.getContentId();
		StoredContent stored = readMetadata(contentId);
		if (stored == null) {
			return false;
		}
		if (stored.isClaimed()) {
			// On import, content claimed by another item is accepted, and its owner is left as it
			// is.
			if (itemId.equals(stored.getOwnerId()) || isImport) {
				return true;
			}
			throw new ContentStorageException(NLS.bind("The content {0} belongs to the item {1}, not to the item {2}", //$NON-NLS-1$
					new Object[] { contentId, stored.getOwnerId(), itemId }));
		}
		// The claim only succeeds if the content is still unclaimed. On a count of 0 the content
		// is read again: if it was removed meanwhile, the call returns false.
		int count = setClaim(contentId, true, itemId, itemTypeDbId);
		if (count == 0) {
			// claimed in between by another transaction: confirm or refuse as above
			return claimOrConfirmContent(content, itemId, itemTypeDbId, isImport);
		}
		return true;
	}

	/**
	 * Gives the content up: it is no longer claimed by an item, and is removed once it has been
	 * unclaimed for long enough.
	 * 
	 * @throws ContentNotFound if no item claims the content
	 */
	public void unclaimContent(UUID contentId) throws TeamRepositoryException {
		// The owner and owner type become NULL and MODIFIED becomes now, which starts the age
		// UnclaimedContentCleanup measures.
		if (setClaim(contentId, false, null, 0) == 0) {
			throw new ContentNotFound(NLS.bind("No item claims the content {0}", contentId)); //$NON-NLS-1$
		}
	}

	/**
	 * Removes the contents the item has claimed but none of the given contents is.
	 */
	public void removeUnreferencedContent(IAuditable auditable, List<Content> contentToKeep) throws TeamRepositoryException {
		Set<UUID> keep = new HashSet<UUID>();
		for (Content content : contentToKeep) {
			keep.add(content.getContentId());
		}
		removeContentOfItem(auditable.getItemId(), keep);
	}

	/**
	 * Removes the claimed contents that no item can reference any more: those of items that no
	 * longer exist, and those of simple items that their current state does not reference (a
	 * simple item keeps no earlier states). Contents of auditable items may be referenced by
	 * their earlier states and are kept, as are those of unmanaged items, whose states are not
	 * fetched by item, and those of items with changes pending in the transaction.
	 */
	public void findAndRemoveOldUnreferencedContent(ItemFetcher fetcher) throws TeamRepositoryException {
		ensureTable();
		// All owners are read and the result set is closed before any content is removed on the
		// same connection.
		List<Object[]> owners = new ArrayList<Object[]>();
		try {
			PreparedStatement ps = connection.prepareStatement(SELECT_OWNERS);
			try {
				ps.setBoolean(1, true);
				ResultSet rs = ps.executeQuery();
				try {
					while (rs.next()) {
						owners.add(new Object[] { UUID.valueOf(rs.getString(1)), Integer.valueOf(rs.getInt(2)) });
					}
				} finally {
					rs.close();
				}
			} finally {
				ps.close();
			}
		} catch (SQLException e) {
			throw new ContentStorageException("Failed to read the owners of the contents", e); //$NON-NLS-1$
		}

		for (Object[] owner : owners) {
			UUID itemId = (UUID) owner[0];
			if (itemsWithPendingChanges.contains(itemId)) {
				continue;
			}
			// A type id with no known type is skipped, and its contents are kept.
			ItemType itemType = ItemTypesToDBIDs.INSTANCE.getType(((Integer) owner[1]).intValue());
			if (itemType == null || itemType.isUnmanaged()) {
				continue;
			}
			IItemHandle handle = itemType.createItemHandle(itemId, null);
			Item current = fetcher.doFetchItem((ItemHandle) handle);
			// The item is gone: an empty keep set removes all of its claimed contents.
			if (current == null) {
				removeContentOfItem(itemId, new HashSet<UUID>());
			} else if (current.isSimple()) {
				removeContentOfItem(itemId, referencedContent(current));
			}
		}
	}

	/**
	 * @return the ids of the contents an item state holds
	 */
	private static Set<UUID> referencedContent(Item item) {
		Set<UUID> result = new HashSet<UUID>();
		// eAllContents walks the contained objects at any depth; content the state only refers to
		// without containing it is not counted.
		EObject eItem = (EObject) item.getAdapter(EObject.class);
		for (Iterator<EObject> it = eItem.eAllContents(); it.hasNext();) {
			EObject contained = it.next();
			if (contained instanceof IContent) {
				result.add(((IContent) contained).getContentId());
			}
		}
		return result;
	}

	private void removeContentOfItem(UUID itemId, Collection<UUID> keep) throws ContentStorageException {
		ensureTable();
		// Ids are collected first and removed only after the query's result set is closed.
		List<String> toRemove = new ArrayList<String>();
		try {
			PreparedStatement ps = connection.prepareStatement(SELECT_CONTENT_OF_OWNER);
			try {
				ps.setBoolean(1, true);
				ps.setString(2, itemId.getUuidValue());
				ResultSet rs = ps.executeQuery();
				try {
					while (rs.next()) {
						String contentId = rs.getString(1);
						if (!keep.contains(UUID.valueOf(contentId))) {
							toRemove.add(contentId);
						}
					}
				} finally {
					rs.close();
				}
			} finally {
				ps.close();
			}
			// With nothing to remove, no delete statement is prepared and nothing is logged.
			if (toRemove.isEmpty()) {
				return;
			}
			ps = connection.prepareStatement(DELETE);
			try {
				for (String contentId : toRemove) {
					ps.setString(1, contentId);
					ps.executeUpdate();
				}
			} finally {
				ps.close();
			}
		} catch (SQLException e) {
			throw new ContentStorageException(NLS.bind("Failed to remove the unreferenced contents of the item {0}", itemId), e); //$NON-NLS-1$
		}
		if (logger.isDebugEnabled()) {
			logger.debug(NLS.bind("Removed the contents {0} of the item {1}", toRemove, itemId)); //$NON-NLS-1$
		}
	}

	/**
	 * Sets the claim of a content whose claim is the opposite.
	 * 
	 * @return the number of rows changed
	 */
	private int setClaim(UUID contentId, boolean claimed, UUID ownerId, int ownerTypeDbId) throws ContentStorageException {
		ensureTable();
		try {
			PreparedStatement ps = connection.prepareStatement(CLAIM);
			try {
				ps.setBoolean(1, claimed);
				setUuid(ps, 2, ownerId);
				// An unclaimed content gets a NULL owner type, not 0.
				if (ownerId == null) {
					ps.setNull(3, Types.INTEGER);
				} else {
					ps.setInt(3, ownerTypeDbId);
				}
				getProvider().setTimestampArg(ps, 4, now());
				ps.setString(5, contentId.getUuidValue());
				// Only rows whose claim is the opposite are changed, which makes claim and unclaim
				// conditional.
				ps.setBoolean(6, !claimed);
				return ps.executeUpdate();
			} finally {
				ps.close();
			}
		} catch (SQLException e) {
			throw new ContentStorageException(NLS.bind("Failed to change the claim of the content {0}", contentId), e); //$NON-NLS-1$
		}
	}

	/**
	 * @return the metadata of the content, or null if it does not exist
	 */
	private StoredContent readMetadata(UUID contentId) throws ContentStorageException {
		ensureTable();
		try {
			PreparedStatement ps = connection.prepareStatement(SELECT_METADATA);
			try {
				ps.setString(1, contentId.getUuidValue());
				ResultSet rs = ps.executeQuery();
				try {
					// CONTENT_UUID is the primary key, so at most one row matches.
					return rs.next() ? toStoredContent(rs, false) : null;
				} finally {
					rs.close();
				}
			} finally {
				ps.close();
			}
		} catch (SQLException e) {
			throw new ContentStorageException(NLS.bind("Failed to read the content {0}", contentId), e); //$NON-NLS-1$
		}
	}

	/**
	 * The stream of the stored bytes of a content read with its data is open as long as the row.
	 */
	private StoredContent toStoredContent(ResultSet rs, boolean withData) throws SQLException {
		UUID contentId = UUID.valueOf(rs.getString(1));
		boolean claimed = rs.getBoolean(2);
		String owner = rs.getString(3);
		int ownerTypeDbId = rs.getInt(4);
		long length = rs.getLong(5);
		long storedLength = rs.getLong(6);
		String contentType = rs.getString(7);
		// An unknown name makes valueOf throw IllegalArgumentException; the same holds for the
		// compression method.
		LineDelimiter lineDelimiter = LineDelimiter.valueOf(rs.getString(8));
		Timestamp modified = getProvider().getTimestamp(rs, 9);
		String parent = rs.getString(10);
		CompressionMethod compressionMethod = CompressionMethod.valueOf(rs.getString(11));
		String hash = rs.getString(12);
		String encoding = rs.getString(13);
		// read last: reading another column of the row closes the stream
		InputStream in = withData ? rs.getBinaryStream(14) : null;
		// NULL owner and parent columns stay null rather than becoming ids.
		return new StoredContent(contentId, claimed, owner == null ? null : UUID.valueOf(owner), ownerTypeDbId, in, length, storedLength,
				contentType, lineDelimiter, modified, parent == null ? null : UUID.valueOf(parent), compressionMethod,
				hash == null ? null : HashCode.valueOf(hash), encoding);
	}

	/**
	 * A failure to close is only logged, so it never hides the outcome of the read.
	 */
	private static void closeStream(StoredContent content) {
		InputStream in = content.getInputStream();
		if (in != null) {
			try {
				in.close();
			} catch (java.io.IOException e) {
				logger.debug(e.getMessage(), e);
			}
		}
	}

	private static void setUuid(PreparedStatement ps, int index, UUID value) throws SQLException {
		if (value == null) {
			ps.setNull(index, Types.CHAR);
		} else {
			ps.setString(index, value.getUuidValue());
		}
	}

	private static void setValue(PreparedStatement ps, int index, StoredContent content) throws SQLException {
		InputStream in = content.getInputStream();
		if (in == null) {
			ps.setNull(index, Types.BLOB);
		} else {
			// The driver reads this many bytes from the stream; the stream is left open here.
			ps.setBinaryStream(index, in, content.getStoredLength());
		}
	}

	private static LineDelimiter lineDelimiter(StoredContent content) {
		return content.getLineDelimiter() == null ? LineDelimiter.LINE_DELIMITER_NONE : content.getLineDelimiter();
	}

	private static CompressionMethod compressionMethod(StoredContent content) {
		return content.getCompressionMethod() == null ? CompressionMethod.NONE : content.getCompressionMethod();
	}

	private Timestamp now() {
		return dependencies.getTimeService().getCurrentTimestamp();
	}

	private IDbProvider getProvider() {
		return dependencies.getDbProvider();
	}

	/**
	 * Creates the table, with the column types of the database provider, if the database has
	 * none yet. A table created here is not recorded as found, since the transaction that created
	 * it may still roll back.
	 */
	private void ensureTable() throws ContentStorageException {
		// Set only after a successful check or creation, so a failed attempt is retried on the
		// next call.
		if (tableChecked) {
			return;
		}
		try {
			// The connection URL identifies the database; connections to the same URL share one
			// entry.
			String database = connection.getMetaData().getURL();
			if (!databasesWithTable.contains(database)) {
				IDbProvider provider = getProvider();
				// Recording the table spares later instances the metadata query. A table created
				// here is checked again by them until one finds it.
				if (provider.tablesInSchema(connection, SCHEMA).contains(TABLE)) {
					databasesWithTable.add(database);
				} else {
					createTable(provider);
				}
			}
		} catch (SQLException e) {
			throw new ContentStorageException("Failed to create the table " + QUALIFIED_TABLE, e); //$NON-NLS-1$
		}
		tableChecked = true;
	}

	private void createTable(IDbProvider provider) throws SQLException {
		String uuid = provider.getUuidTypeName();
		String name = provider.getVariableStringColumnType(MAX_NAME_LENGTH);
		// LINE_DELIMITER and COMPRESSION_METHOD are NOT NULL, which is why writes substitute
		// defaults for them. The index created with the table covers the OWNER_UUID lookups of
		// SELECT_CONTENT_OF_OWNER.
		String ddl = "CREATE TABLE " + QUALIFIED_TABLE + " (" //$NON-NLS-1$ //$NON-NLS-2$
				+ "CONTENT_UUID " + uuid + " NOT NULL, " //$NON-NLS-1$ //$NON-NLS-2$
				+ "CLAIMED " + provider.getColumnType(Types.BOOLEAN) + " NOT NULL, " //$NON-NLS-1$ //$NON-NLS-2$
				+ "OWNER_UUID " + uuid + ", " //$NON-NLS-1$ //$NON-NLS-2$
				+ "OWNER_TYPE_DBID " + provider.getColumnType(Types.INTEGER) + ", " //$NON-NLS-1$ //$NON-NLS-2$
				+ "CONTENT_LENGTH " + provider.getColumnType(Types.BIGINT) + " NOT NULL, " //$NON-NLS-1$ //$NON-NLS-2$
				+ "STORED_LENGTH " + provider.getColumnType(Types.BIGINT) + " NOT NULL, " //$NON-NLS-1$ //$NON-NLS-2$
				+ "CONTENT_TYPE " + provider.getVariableStringColumnType(MAX_TYPE_LENGTH) + ", " //$NON-NLS-1$ //$NON-NLS-2$
				+ "LINE_DELIMITER " + name + " NOT NULL, " //$NON-NLS-1$ //$NON-NLS-2$
				+ "MODIFIED " + provider.getColumnType(Types.TIMESTAMP) + " NOT NULL, " //$NON-NLS-1$ //$NON-NLS-2$
				+ "PARENT_UUID " + uuid + ", " //$NON-NLS-1$ //$NON-NLS-2$
				+ "COMPRESSION_METHOD " + name + " NOT NULL, " //$NON-NLS-1$ //$NON-NLS-2$
				+ "HASH_CODE " + provider.getFixedStringColumnType(HASH_LENGTH) + ", " //$NON-NLS-1$ //$NON-NLS-2$
				+ "CHARACTER_ENCODING " + provider.getVariableStringColumnType(MAX_TYPE_LENGTH) + ", " //$NON-NLS-1$ //$NON-NLS-2$
				+ "CONTENT_VALUE " + provider.getColumnType(Types.BLOB) + ", " //$NON-NLS-1$ //$NON-NLS-2$
				+ "PRIMARY KEY (CONTENT_UUID))"; //$NON-NLS-1$
		String index = "CREATE INDEX " + SCHEMA + ".CONTENT_STORAGE_OWNER ON " + QUALIFIED_TABLE + " (OWNER_UUID)"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		MediatorUtils.createTables(connection, ddl, index);
	}
}
