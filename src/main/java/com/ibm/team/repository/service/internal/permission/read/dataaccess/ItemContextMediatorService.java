package com.ibm.team.repository.service.internal.permission.read.dataaccess;

import com.ibm.team.repository.common.IContext;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.db.provider.IDbProvider;
import com.ibm.team.repository.service.internal.permission.read.ContextMember;
import com.ibm.team.repository.service.internal.dataaccess.MediatorUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The read-access contexts in tables of the repository database, created through the database
 * provider when they are first used:
 * <ul>
 * <li>REPOSITORY.CONTEXT_MEMBERS: a row for each member of a context, with whether the member is
 * a context; every known context has a row of its own, with itself as member, which is also the
 * row its lock holds;</li>
 * <li>REPOSITORY.CONTEXT_URLS: the URLs contexts are known by.</li>
 * </ul>
 */
public class ItemContextMediatorService implements IItemContextMediatorService {

	/**
	 * The schema both tables live in.
	 */
	private static final String SCHEMA = "REPOSITORY"; //$NON-NLS-1$
	private static final String MEMBERS = SCHEMA + ".CONTEXT_MEMBERS"; //$NON-NLS-1$
	private static final String URLS = SCHEMA + ".CONTEXT_URLS"; //$NON-NLS-1$

	/** SQL state of Derby for an object that exists already. */

	private static final int MAX_URL_LENGTH = 1024;

	/**
	 * The databases (by connection URL) in which the tables were found.
	 */
	private static final Set<String> databasesWithTables = ConcurrentHashMap.newKeySet();

	/**
	 * Supplies the column types and the table listing for this database.
	 */
	private final IDbProvider provider;

	public ItemContextMediatorService(IDbProvider provider) {
		this.provider = provider;
	}

	public void addMembersToContext(Connection connection, ContextMember[] members, UUID contextId) throws TeamRepositoryException {
		// The context's own row is written first, so the context is known and lockable before it
		// has members.
		ensureContext(connection, contextId);
		for (ContextMember member : members) {
			addMember(connection, contextId, member);
		}
	}

	/**
	 * The context's own row is never removed here, so a context with no members stays known.
	 */
	public void removeMembersFromContext(Connection connection, ContextMember[] members, UUID contextId) throws TeamRepositoryException {
		for (ContextMember member : members) {
			removeMember(connection, contextId, member.getId());
		}
	}

	public boolean isMemberInContext(Connection connection, ContextMember member, UUID contextId, boolean includeSubContexts) throws TeamRepositoryException {
		if (!includeSubContexts) {
			// A known context counts as its own direct member because of its own row. With sub
			// contexts the start context is left out of the set.
			return isDirectMember(connection, contextId, member.getId());
		}
		// Kind is part of equality, so an id stored as a context does not match a contributor
		// member.
		return members(connection, contextId, true).contains(member);
	}

	public void addUsersToContext(Connection connection, IContributorHandle[] contributors, UUID contextId) throws TeamRepositoryException {
		ensureContext(connection, contextId);
		for (IContributorHandle contributor : contributors) {
			addMember(connection, contextId, new ContextMember(contributor.getItemId(), false));
		}
	}

	public void addUserToContext(Connection connection, UUID contributorId, UUID contextId) throws TeamRepositoryException {
		ensureContext(connection, contextId);
		addMember(connection, contextId, new ContextMember(contributorId, false));
	}

	public void removeUserFromContext(Connection connection, IContributorHandle contributor, UUID contextId) throws TeamRepositoryException {
		removeMember(connection, contextId, contributor.getItemId());
	}

	public void removeUsersFromContext(Connection connection, IContributorHandle[] contributors, UUID contextId) throws TeamRepositoryException {
		for (IContributorHandle contributor : contributors) {
			removeMember(connection, contextId, contributor.getItemId());
		}
	}

	public void setPublic(Connection connection, UUID contextId, boolean isPublic) throws TeamRepositoryException {
		if (isPublic) {
			ensureContext(connection, contextId);
			// Public means having the public context as a member that is a context.
			addMember(connection, contextId, new ContextMember(IContext.PUBLIC, true));
		} else {
			removeMember(connection, contextId, IContext.PUBLIC);
		}
	}

	/**
	 * Everyone may read the items of the public context and of contexts that are public or hold
	 * a public context; otherwise the contributor must be a member, directly or through contexts
	 * that are members.
	 */
	public boolean isUserInContext(Connection connection, UUID contributorId, UUID contextId) throws TeamRepositoryException {
		// If context A holds context B and B holds the public context, every user may read A.
		if (IContext.PUBLIC.equals(contextId)) {
			return true;
		}
		Set<ContextMember> members = members(connection, contextId, true);
		return members.contains(new ContextMember(IContext.PUBLIC, true)) || members.contains(new ContextMember(contributorId, false));
	}

	public List<String> fetchMemberContexts(Connection connection, ContextMember member) throws TeamRepositoryException {
		// The member's own row is left out, so a context is not listed as belonging to itself.
		return strings(connection, "SELECT CONTEXT_UUID FROM " + MEMBERS + " WHERE MEMBER_UUID = ? AND CONTEXT_UUID <> MEMBER_UUID", //$NON-NLS-1$ //$NON-NLS-2$
				member.getId().getUuidValue());
	}

	public List<String> fetchAllContexts(Connection connection) throws TeamRepositoryException {
		// Every known context has its own row, so each one appears. DISTINCT collapses its other
		// rows.
		return strings(connection, "SELECT DISTINCT CONTEXT_UUID FROM " + MEMBERS); //$NON-NLS-1$
	}

	public List<String> fetchPublicContexts(Connection connection) throws TeamRepositoryException {
		// Lists direct public membership only. fetchPubliclyVisibleContexts follows nesting.
		return strings(connection, "SELECT CONTEXT_UUID FROM " + MEMBERS + " WHERE MEMBER_UUID = ?", IContext.PUBLIC.getUuidValue()); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Walks upward from the public context: first the contexts that hold it, then the contexts
	 * that hold those, and so on. The visible set ends cycles.
	 */
	public List<String> fetchPubliclyVisibleContexts(Connection connection) throws TeamRepositoryException {
		Set<String> visible = new LinkedHashSet<String>();
		Deque<String> toVisit = new ArrayDeque<String>();
		toVisit.add(IContext.PUBLIC.getUuidValue());
		while (!toVisit.isEmpty()) {
			String visibleContext = toVisit.remove();
			for (String context : strings(connection, "SELECT CONTEXT_UUID FROM " + MEMBERS //$NON-NLS-1$
					+ " WHERE MEMBER_UUID = ? AND MEMBER_IS_CONTEXT = TRUE AND CONTEXT_UUID <> MEMBER_UUID", visibleContext)) { //$NON-NLS-1$
				if (visible.add(context)) {
					toVisit.add(context);
				}
			}
		}
		return new ArrayList<String>(visible);
	}

	/**
	 * @return the members, without the context itself
	 */
	public ContextMember[] getContextMembers(Connection connection, UUID contextId, boolean includeSubContexts) throws TeamRepositoryException {
		Set<ContextMember> members = members(connection, contextId, includeSubContexts);
		return members.toArray(new ContextMember[members.size()]);
	}

	public List<String> fetchContextMembers(Connection connection, UUID contextId) throws TeamRepositoryException {
		// The list includes the context's own id. An empty result means the context was never made
		// known, so null is returned.
		List<String> members = strings(connection, "SELECT MEMBER_UUID FROM " + MEMBERS + " WHERE CONTEXT_UUID = ?", contextId.getUuidValue()); //$NON-NLS-1$ //$NON-NLS-2$
		return members.isEmpty() ? null : members;
	}

	/**
	 * Removes the context with its members, its membership in other contexts and its URLs.
	 */
	public void removeContext(Connection connection, UUID contextId) throws TeamRepositoryException {
		// Deletes the context's own rows and also the rows where it is a member of other contexts.
		update(connection, "DELETE FROM " + MEMBERS + " WHERE CONTEXT_UUID = ? OR MEMBER_UUID = ?", contextId.getUuidValue(), contextId.getUuidValue()); //$NON-NLS-1$ //$NON-NLS-2$
		update(connection, "DELETE FROM " + URLS + " WHERE CONTEXT_UUID = ?", contextId.getUuidValue()); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Locks the context's own row, which the transaction then holds until it ends.
	 */
	public void acquireLock(Connection connection, UUID contextId) throws TeamRepositoryException {
		String id = contextId.getUuidValue();
		// The update writes the value the own row already has. Its effect is the row lock, which
		// the transaction holds until it ends.
		int count = update(connection, "UPDATE " + MEMBERS + " SET MEMBER_IS_CONTEXT = TRUE WHERE CONTEXT_UUID = ? AND MEMBER_UUID = ?", id, id); //$NON-NLS-1$ //$NON-NLS-2$
		// No own row yet: the context is created, and its new row serves as the lock from then on.
		if (count == 0) {
			ensureContext(connection, contextId);
		}
	}

	/**
	 * Creates the tables that hold the contexts and their locks, if the database has none.
	 */
	public void initializeLock(Connection connection) throws TeamRepositoryException {
		ensureTables(connection);
	}

	public UUID fetchContextId(Connection connection, String contextURL) throws TeamRepositoryException {
		List<String> ids = strings(connection, "SELECT CONTEXT_UUID FROM " + URLS + " WHERE CONTEXT_URL = ?", contextURL); //$NON-NLS-1$ //$NON-NLS-2$
		// CONTEXT_URL is the key, so there is at most one row.
		return ids.isEmpty() ? null : UUID.valueOf(ids.get(0));
	}

	public List<String> fetchContextURLsForID(Connection connection, UUID contextId) throws TeamRepositoryException {
		return strings(connection, "SELECT CONTEXT_URL FROM " + URLS + " WHERE CONTEXT_UUID = ?", contextId.getUuidValue()); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Makes the URL name the context, instead of the context it named before.
	 */
	public void addContextURLMapping(Connection connection, String contextURL, UUID contextId) throws TeamRepositoryException {
		// The old row must go first, because CONTEXT_URL is the primary key and a second insert of
		// the same URL would fail.
		removeContextURLMapping(connection, contextURL);
		update(connection, "INSERT INTO " + URLS + " (CONTEXT_URL, CONTEXT_UUID) VALUES (?, ?)", contextURL, contextId.getUuidValue()); //$NON-NLS-1$ //$NON-NLS-2$
	}

	public void removeContextURLMapping(Connection connection, String contextURL) throws TeamRepositoryException {
		update(connection, "DELETE FROM " + URLS + " WHERE CONTEXT_URL = ?", contextURL); //$NON-NLS-1$ //$NON-NLS-2$
	}

	public List<String> removeContextURLMapping(Connection connection, UUID contextId) throws TeamRepositoryException {
		// Read before the delete, so the answer lists exactly the URLs removed.
		List<String> urls = fetchContextURLsForID(connection, contextId);
		update(connection, "DELETE FROM " + URLS + " WHERE CONTEXT_UUID = ?", contextId.getUuidValue()); //$NON-NLS-1$ //$NON-NLS-2$
		return urls;
	}

	/**
	 * @param includeSubContexts whether the members of member contexts are members too
	 * @return the members of the context, without the context itself
	 */
	private Set<ContextMember> members(Connection connection, UUID contextId, boolean includeSubContexts) throws TeamRepositoryException {
		Set<ContextMember> members = new LinkedHashSet<ContextMember>();
		// Ends cycles: when A holds B and B holds A, each is visited once.
		Set<String> visited = new HashSet<String>();
		Deque<String> toVisit = new ArrayDeque<String>();
		toVisit.add(contextId.getUuidValue());
		visited.add(contextId.getUuidValue());
		while (!toVisit.isEmpty()) {
			String context = toVisit.remove();
			for (Object[] row : rows(connection, "SELECT MEMBER_UUID, MEMBER_IS_CONTEXT FROM " + MEMBERS //$NON-NLS-1$
					+ " WHERE CONTEXT_UUID = ? AND MEMBER_UUID <> CONTEXT_UUID", context)) { //$NON-NLS-1$
				String id = (String) row[0];
				boolean isContext = ((Boolean) row[1]).booleanValue();
				members.add(new ContextMember(UUID.valueOf(id), isContext));
				// Members of sub contexts are added with their own kind. Only contexts not yet
				// visited are queued.
				if (includeSubContexts && isContext && visited.add(id)) {
					toVisit.add(id);
				}
			}
		}
		// The SQL already drops the own row. This removes the start context when it comes back
		// through a cycle.
		members.remove(new ContextMember(contextId, true));
		return members;
	}

	private boolean isDirectMember(Connection connection, UUID contextId, UUID memberId) throws TeamRepositoryException {
		return !strings(connection, "SELECT MEMBER_UUID FROM " + MEMBERS + " WHERE CONTEXT_UUID = ? AND MEMBER_UUID = ?", //$NON-NLS-1$ //$NON-NLS-2$
				contextId.getUuidValue(), memberId.getUuidValue()).isEmpty();
	}

	/**
	 * Gives the context its own row, which makes it known.
	 */
	private void ensureContext(Connection connection, UUID contextId) throws TeamRepositoryException {
		addMember(connection, contextId, new ContextMember(contextId, true));
	}

	private void addMember(Connection connection, UUID contextId, ContextMember member) throws TeamRepositoryException {
		// Checked first because (CONTEXT_UUID, MEMBER_UUID) is the primary key. A member is stored
		// once, with the kind it was first added with.
		if (!isDirectMember(connection, contextId, member.getId())) {
			update(connection, "INSERT INTO " + MEMBERS + " (CONTEXT_UUID, MEMBER_UUID, MEMBER_IS_CONTEXT) VALUES (?, ?, ?)", //$NON-NLS-1$ //$NON-NLS-2$
					contextId.getUuidValue(), member.getId().getUuidValue(), Boolean.valueOf(member.isContext()));
		}
	}

	/**
	 * Removes a member other than the context itself.
	 */
	private void removeMember(Connection connection, UUID contextId, UUID memberId) throws TeamRepositoryException {
		// The condition keeps the own row, so the context stays known and lockable after all its
		// members are removed.
		update(connection, "DELETE FROM " + MEMBERS + " WHERE CONTEXT_UUID = ? AND MEMBER_UUID = ? AND MEMBER_UUID <> CONTEXT_UUID", //$NON-NLS-1$ //$NON-NLS-2$
				contextId.getUuidValue(), memberId.getUuidValue());
	}

	private List<String> strings(Connection connection, String sql, String... parameters) throws TeamRepositoryException {
		List<String> result = new ArrayList<String>();
		for (Object[] row : rows(connection, sql, parameters)) {
			// The UUID column type comes from the provider, and values are trimmed in case that
			// type pads them. Only the first column is read, and it must be a string.
			result.add(((String) row[0]).trim());
		}
		return result;
	}

	/**
	 * @return the rows, with the values of their columns: strings and booleans
	 */
	private List<Object[]> rows(Connection connection, String sql, String... parameters) throws TeamRepositoryException {
		// Every query and update makes sure of the tables first. After the first success per
		// database this is a set lookup.
		ensureTables(connection);
		List<Object[]> rows = new ArrayList<Object[]>();
		try {
			PreparedStatement ps = connection.prepareStatement(sql);
			try {
				for (int i = 0; i < parameters.length; i++) {
					ps.setString(i + 1, parameters[i]);
				}
				ResultSet rs = ps.executeQuery();
				try {
					int columns = rs.getMetaData().getColumnCount();
					while (rs.next()) {
						Object[] row = new Object[columns];
						for (int i = 0; i < columns; i++) {
							// Boolean columns become Boolean and every other column a String, as
							// the callers cast them.
							row[i] = rs.getMetaData().getColumnType(i + 1) == Types.BOOLEAN ? Boolean.valueOf(rs.getBoolean(i + 1)) : rs.getString(i + 1);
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
			throw new InternalRepositoryException(NLS.bind("Failed to read the contexts: {0}", sql), e); //$NON-NLS-1$
		}
		return rows;
	}

	private int update(Connection connection, String sql, Object... parameters) throws TeamRepositoryException {
		ensureTables(connection);
		try {
			PreparedStatement ps = connection.prepareStatement(sql);
			try {
				for (int i = 0; i < parameters.length; i++) {
					// Parameters must be String or Boolean. Any other type fails the cast.
					if (parameters[i] instanceof Boolean) {
						ps.setBoolean(i + 1, ((Boolean) parameters[i]).booleanValue());
					} else {
						ps.setString(i + 1, (String) parameters[i]);
					}
				}
				return ps.executeUpdate();
			} finally {
				ps.close();
			}
		} catch (SQLException e) {
			throw new InternalRepositoryException(NLS.bind("Failed to write the contexts: {0}", sql), e); //$NON-NLS-1$
		}
	}

	/**
	 * Creates the tables, with the column types of the database provider, if the database has
	 * none yet. Tables created here are not recorded as found, since the transaction that created
	 * them may still roll back.
	 */
	private void ensureTables(Connection connection) throws TeamRepositoryException {
		try {
			// Cached per connection URL, so each database is checked once after its tables are
			// found.
			String database = connection.getMetaData().getURL();
			if (databasesWithTables.contains(database)) {
				return;
			}
			// CONTEXT_URLS is created last, so its presence means both tables are there.
			if (provider.tablesInSchema(connection, SCHEMA).contains("CONTEXT_URLS")) { //$NON-NLS-1$
				databasesWithTables.add(database);
				return;
			}
			String uuid = provider.getUuidTypeName();
			String[] ddl = {
					"CREATE TABLE " + MEMBERS + " (CONTEXT_UUID " + uuid + " NOT NULL, MEMBER_UUID " + uuid + " NOT NULL, MEMBER_IS_CONTEXT " //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
							+ provider.getColumnType(Types.BOOLEAN) + " NOT NULL, PRIMARY KEY (CONTEXT_UUID, MEMBER_UUID))", //$NON-NLS-1$
					"CREATE INDEX " + MEMBERS + "_MEMBER ON " + MEMBERS + " (MEMBER_UUID)", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					// created last: its presence tells that both are there
					"CREATE TABLE " + URLS + " (CONTEXT_URL " + provider.getVariableStringColumnType(MAX_URL_LENGTH) + " NOT NULL, CONTEXT_UUID " //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
							+ uuid + " NOT NULL, PRIMARY KEY (CONTEXT_URL))", //$NON-NLS-1$
			};
			// Runs on the caller's connection and so belongs to the caller's transaction.
			MediatorUtils.createTables(connection, ddl);
		} catch (SQLException e) {
			throw new InternalRepositoryException("Failed to create the tables of the contexts", e); //$NON-NLS-1$
		}
	}
}
