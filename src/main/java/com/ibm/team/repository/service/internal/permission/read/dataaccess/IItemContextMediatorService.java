package com.ibm.team.repository.service.internal.permission.read.dataaccess;

import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.internal.permission.read.ContextMember;

import java.sql.Connection;
import java.util.List;

/**
 * Keeps the read-access contexts of items: the members of each context (contributors and other
 * contexts), whether a context is public, and the URLs by which contexts are known. A context is
 * public when {@link com.ibm.team.repository.common.IContext#PUBLIC} is one of its members. Every
 * method works on the connection of the calling transaction.
 */
public interface IItemContextMediatorService {

	/**
	 * The members are added directly to the context. Members already present stay as they are.
	 */
	void addMembersToContext(Connection connection, ContextMember[] members, UUID contextId) throws TeamRepositoryException;

	/**
	 * Removes only direct members; membership through member contexts is not touched.
	 */
	void removeMembersFromContext(Connection connection, ContextMember[] members, UUID contextId) throws TeamRepositoryException;

	/**
	 * @param includeSubContexts whether membership through contexts that are members counts
	 */
	boolean isMemberInContext(Connection connection, ContextMember member, UUID contextId, boolean includeSubContexts) throws TeamRepositoryException;

	void addUsersToContext(Connection connection, IContributorHandle[] contributors, UUID contextId) throws TeamRepositoryException;

	/**
	 * Takes the contributor by id, where the other user methods take handles.
	 */
	void addUserToContext(Connection connection, UUID contributorId, UUID contextId) throws TeamRepositoryException;

	void removeUserFromContext(Connection connection, IContributorHandle contributor, UUID contextId) throws TeamRepositoryException;

	void removeUsersFromContext(Connection connection, IContributorHandle[] contributors, UUID contextId) throws TeamRepositoryException;

	/**
	 * Making a context not public removes only the public member and leaves the others.
	 */
	void setPublic(Connection connection, UUID contextId, boolean isPublic) throws TeamRepositoryException;

	/**
	 * @return whether the contributor may read the items of the context
	 */
	boolean isUserInContext(Connection connection, UUID contributorId, UUID contextId) throws TeamRepositoryException;

	/**
	 * @return the ids of the contexts the member belongs to
	 */
	List<String> fetchMemberContexts(Connection connection, ContextMember member) throws TeamRepositoryException;

	/**
	 * Every known context, whether or not it has members.
	 */
	List<String> fetchAllContexts(Connection connection) throws TeamRepositoryException;

	/**
	 * Only the contexts that have the public context as a direct member.
	 */
	List<String> fetchPublicContexts(Connection connection) throws TeamRepositoryException;

	/**
	 * @return the ids of the contexts that are public or have a public context among their
	 *         members
	 */
	List<String> fetchPubliclyVisibleContexts(Connection connection) throws TeamRepositoryException;

	/**
	 * includeSubContexts has the same meaning as in isMemberInContext.
	 */
	ContextMember[] getContextMembers(Connection connection, UUID contextId, boolean includeSubContexts) throws TeamRepositoryException;

	/**
	 * @return the ids of the direct members of the context, among them the context's own id and
	 *         the public context when it is public; null if the context is not known
	 */
	List<String> fetchContextMembers(Connection connection, UUID contextId) throws TeamRepositoryException;

	/**
	 * The context stops being known once this is done.
	 */
	void removeContext(Connection connection, UUID contextId) throws TeamRepositoryException;

	/**
	 * Holds the lock of the context until the transaction ends, so that changes of its members
	 * are made one after another.
	 */
	void acquireLock(Connection connection, UUID contextId) throws TeamRepositoryException;

	/**
	 * Makes the locks of the contexts ready for {@link #acquireLock(Connection, UUID)}.
	 */
	void initializeLock(Connection connection) throws TeamRepositoryException;

	/**
	 * @return the id of the context known by the URL, or null
	 */
	UUID fetchContextId(Connection connection, String contextURL) throws TeamRepositoryException;

	/**
	 * A context may be known by several URLs, but each URL names one context.
	 */
	List<String> fetchContextURLsForID(Connection connection, UUID contextId) throws TeamRepositoryException;

	void addContextURLMapping(Connection connection, String contextURL, UUID contextId) throws TeamRepositoryException;

	/**
	 * Removes one URL. The overload that takes a context id removes all of its URLs.
	 */
	void removeContextURLMapping(Connection connection, String contextURL) throws TeamRepositoryException;

	/**
	 * @return the URLs the context was known by
	 */
	List<String> removeContextURLMapping(Connection connection, UUID contextId) throws TeamRepositoryException;
}
