/*
 * Manages access groups. save gives a group without a context id a generated one before storing it
 * through the repository item service. archive and unArchive fetch a working copy, set its
 * archived flag and go back through save. getAvailableAccessGroups queries the unarchived groups
 * of one owning application, ordered by name, and then fetches each full item.
 */
package com.ibm.team.process.internal.service;

import com.ibm.team.process.common.IAccessGroup;
import com.ibm.team.process.common.IAccessGroupHandle;
import com.ibm.team.process.internal.common.AccessGroup;
import com.ibm.team.process.internal.common.query.BaseAccessGroupQueryModel;
import com.ibm.team.process.internal.common.service.IAccessGroupService;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IItemQueryResult;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.IServerQueryService;

import java.util.ArrayList;
import java.util.List;

/**
 * Saves access groups through the item service; a new group gets its own read access context id.
 */
public class AccessGroupService extends AbstractService implements IAccessGroupService {

	/**
	 * A group that already has a context id keeps it, so saving an existing group again never
	 * replaces it.
	 */
	public IAccessGroup save(IAccessGroup accessGroup) throws TeamRepositoryException {
		if (accessGroup.getGroupContextId() == null) {
			accessGroup.setGroupContextId(UUID.generate());
		}
		return (IAccessGroup) getItemService().saveItem(accessGroup);
	}

	public IAccessGroup archive(IAccessGroupHandle accessGroup) throws TeamRepositoryException {
		return setArchived(accessGroup, true);
	}

	public IAccessGroup unArchive(IAccessGroupHandle accessGroup) throws TeamRepositoryException {
		return setArchived(accessGroup, false);
	}

	private IAccessGroup setArchived(IAccessGroupHandle handle, boolean archived) throws TeamRepositoryException {
		// The fetched item is read-only; only its working copy may be changed and saved.
		AccessGroup group = (AccessGroup) getItemService().fetchItem(handle, IRepositoryItemService.COMPLETE).getWorkingCopy();
		group.setArchived(archived);
		return save(group);
	}

	public IAccessGroup[] getAvailableAccessGroups(String owningApplicationKey, String nameFilter, int maxResults) throws TeamRepositoryException {
		BaseAccessGroupQueryModel.AccessGroupQueryModel model = BaseAccessGroupQueryModel.AccessGroupQueryModel.ROOT;
		IItemQuery query = IItemQuery.FACTORY.newInstance(model);
		List<Object> args = new ArrayList<Object>();
		// Query arguments bind by position, so args must be added in the order the newStringArg
		// and newBooleanArg calls were made: owning key first, then false for archived, then any
		// name pattern.
		IPredicate predicate = model.owningApplicationKey()._eq(query.newStringArg())._and(model.archived()._eq(query.newBooleanArg()));
		args.add(owningApplicationKey);
		args.add(Boolean.FALSE);
		if (nameFilter != null) {
			predicate = predicate._and(model.name()._ignoreCaseLike(query.newStringArg()));
			// Turns user wildcards into LIKE wildcards, matched without regard to case; for
			// example "Dev*?" becomes "Dev%_".
			args.add(nameFilter.replace('*', '%').replace('?', '_'));
		}
		query.filter(predicate);
		query.orderByAscUsingLocale(model.name());
		// A maxResults of zero or less leaves the result unlimited.
		if (maxResults > 0) {
			query.setResultLimit(maxResults);
		}
		IItemQueryResult result = getService(IServerQueryService.class).queryItems(query, args.toArray());
		IItemHandle[] handles = result.toHandleArray();
		List<IAccessGroup> groups = new ArrayList<IAccessGroup>();
		// Each handle is fetched separately and in full, keeping the query's name order.
		for (IItemHandle handle : handles) {
			groups.add((IAccessGroup) getItemService().fetchItem(handle, IRepositoryItemService.COMPLETE));
		}
		return groups.toArray(new IAccessGroup[groups.size()]);
	}

	private IRepositoryItemService getItemService() {
		return getService(IRepositoryItemService.class);
	}
}
