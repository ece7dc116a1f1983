package com.ibm.team.repository.service.internal;

import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.internal.queryast.AstQuery;
import com.ibm.team.repository.common.internal.util.ItemUtil;
import com.ibm.team.repository.common.model.RepositoryPackage;

import org.eclipse.emf.ecore.EClass;

/**
 * Tells whether the results of a query are subject to read access control: whether the items of
 * the query's type are kept in read-access contexts, that is store a context id.
 */
public class ReadAccessHelper {

	public boolean isReadAccessControlled(AstQuery query) {
		IItemType itemType = query.getQueryModel().getItemType();
		// A query with no item type, or a type with no EClass adapter, is never access controlled.
		EClass itemClass = itemType == null ? null : (EClass) itemType.getAdapter(EClass.class);
		// A query is controlled only if its class persists the Item contextId feature.
		return itemClass != null && ItemUtil.isPersistent(itemClass, RepositoryPackage.eINSTANCE.getItem_ContextId());
	}
}
