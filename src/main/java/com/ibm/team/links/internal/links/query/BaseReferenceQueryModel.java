package com.ibm.team.links.internal.links.query;

import com.ibm.team.repository.common.model.query.BaseItemQueryModel;
import com.ibm.team.repository.common.query.ast.IStringField;

/**
 * The query model of a link's reference: the item it refers to, or its URI.
 */
public interface BaseReferenceQueryModel {

	/**
	 * Typed as a plain item, so only the fields every item has can be queried through it.
	 */
	BaseItemQueryModel referencedItem();

	IStringField uri();
}
