/*
 * Stores contributor records through the serialized-document mediator it extends, and answers
 * every read-access context call by passing its arguments unchanged to the context store given at
 * construction, returning that store's result. The service holds no context state of its own, so
 * the behavior of each context method, including its failures, is that of the store. Callers can
 * use this one object for both records and contexts.
 */
package com.ibm.team.repository.service.internal.dataaccess;

import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.internal.MediatorDependencies;
import com.ibm.team.repository.service.internal.permission.read.ContextMember;
import com.ibm.team.repository.service.internal.permission.read.dataaccess.IItemContextMediatorService;
import com.ibm.team.repository.service.internal.rdbmap.ItemTableMap;

import java.sql.Connection;
import java.util.List;

import org.eclipse.emf.ecore.EClass;

/**
 * The mediator service of contributor records, which also keeps the read-access contexts their
 * contributors are members of (through the given context store).
 */
public class ContributorRecordMediatorService extends SerializedDocumentMediatorService implements IItemContextMediatorService {

	/**
	 * The store every context method delegates to, set once in the constructor; if it is null,
	 * each context method fails with a NullPointerException.
	 */
	private final IItemContextMediatorService contexts;

	/**
	 * The table map and generic service go to the superclass; the context store is kept for the
	 * delegating methods.
	 */
	public ContributorRecordMediatorService(MediatorDependencies dependencies, EClass clazz, ItemTableMap tableMap, IGenericMediatorService genericService,
			IItemContextMediatorService contexts) {
		super(dependencies, clazz, tableMap, genericService);
		this.contexts = contexts;
	}

	/**
	 * Members go to the store as the array given; this class neither copies nor checks it, so
	 * empty or duplicate members are handled by the store.
	 */
	public void addMembersToContext(Connection connection, ContextMember[] members, UUID contextId) throws TeamRepositoryException {
		contexts.addMembersToContext(connection, members, contextId);
	}

	public void removeMembersFromContext(Connection connection, ContextMember[] members, UUID contextId) throws TeamRepositoryException {
		contexts.removeMembersFromContext(connection, members, contextId);
	}

	/**
	 * includeSubContexts is passed as given, so whether members of sub-contexts count is decided
	 * by the store; the result is the store's answer unchanged.
	 */
	public boolean isMemberInContext(Connection connection, ContextMember member, UUID contextId, boolean includeSubContexts) throws TeamRepositoryException {
		return contexts.isMemberInContext(connection, member, contextId, includeSubContexts);
	}

	/**
	 * Takes contributor handles, while addUserToContext below takes a bare contributor id; both
	 * reach the store with their arguments unchanged.
	 */
	public void addUsersToContext(Connection connection, IContributorHandle[] contributors, UUID contextId) throws TeamRepositoryException {
		contexts.addUsersToContext(connection, contributors, contextId);
	}

	public void addUserToContext(Connection connection, UUID contributorId, UUID contextId) throws TeamRepositoryException {
		contexts.addUserToContext(connection, contributorId, contextId);
	}

	public void removeUserFromContext(Connection connection, IContributorHandle contributor, UUID contextId) throws TeamRepositoryException {
		contexts.removeUserFromContext(connection, contributor, contextId);
	}

	public void removeUsersFromContext(Connection connection, IContributorHandle[] contributors, UUID contextId) throws TeamRepositoryException {
		contexts.removeUsersFromContext(connection, contributors, contextId);
	}

	public void setPublic(Connection connection, UUID contextId, boolean isPublic) throws TeamRepositoryException {
		contexts.setPublic(connection, contextId, isPublic);
	}

	public boolean isUserInContext(Connection connection, UUID contributorId, UUID contextId) throws TeamRepositoryException {
		return contexts.isUserInContext(connection, contributorId, contextId);
	}

	/**
	 * The lists from the fetch methods are returned as the store gives them, with no copy made
	 * here.
	 */
	public List<String> fetchMemberContexts(Connection connection, ContextMember member) throws TeamRepositoryException {
		return contexts.fetchMemberContexts(connection, member);
	}

	public List<String> fetchAllContexts(Connection connection) throws TeamRepositoryException {
		return contexts.fetchAllContexts(connection);
	}

	public List<String> fetchPublicContexts(Connection connection) throws TeamRepositoryException {
		return contexts.fetchPublicContexts(connection);
	}

	public List<String> fetchPubliclyVisibleContexts(Connection connection) throws TeamRepositoryException {
		return contexts.fetchPubliclyVisibleContexts(connection);
	}

	public ContextMember[] getContextMembers(Connection connection, UUID contextId, boolean includeSubContexts) throws TeamRepositoryException {
		return contexts.getContextMembers(connection, contextId, includeSubContexts);
	}

	public List<String> fetchContextMembers(Connection connection, UUID contextId) throws TeamRepositoryException {
		return contexts.fetchContextMembers(connection, contextId);
	}

	/**
	 * Removing a context is wholly the store's work; this class keeps no record of contexts to
	 * update.
	 */
	public void removeContext(Connection connection, UUID contextId) throws TeamRepositoryException {
		contexts.removeContext(connection, contextId);
	}

	/**
	 * The lock calls go straight to the store, so any order between initializeLock and acquireLock
	 * that the store needs must be kept by the caller.
	 */
	public void acquireLock(Connection connection, UUID contextId) throws TeamRepositoryException {
		contexts.acquireLock(connection, contextId);
	}

	public void initializeLock(Connection connection) throws TeamRepositoryException {
		contexts.initializeLock(connection);
	}

	public UUID fetchContextId(Connection connection, String contextURL) throws TeamRepositoryException {
		return contexts.fetchContextId(connection, contextURL);
	}

	public List<String> fetchContextURLsForID(Connection connection, UUID contextId) throws TeamRepositoryException {
		return contexts.fetchContextURLsForID(connection, contextId);
	}

	public void addContextURLMapping(Connection connection, String contextURL, UUID contextId) throws TeamRepositoryException {
		contexts.addContextURLMapping(connection, contextURL, contextId);
	}

	/**
	 * Takes a URL and returns nothing, while the overload below takes a context id and returns the
	 * store's list.
	 */
	public void removeContextURLMapping(Connection connection, String contextURL) throws TeamRepositoryException {
		contexts.removeContextURLMapping(connection, contextURL);
	}

	public List<String> removeContextURLMapping(Connection connection, UUID contextId) throws TeamRepositoryException {
		return contexts.removeContextURLMapping(connection, contextId);
	}
}
