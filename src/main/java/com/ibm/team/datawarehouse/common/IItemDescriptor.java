package com.ibm.team.datawarehouse.common;

import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.query.ast.IField;

import java.util.List;

/**
 * A table over the repository's items of one type: its fields are fields of the type's query
 * model, in the order of the selection.
 */
public interface IItemDescriptor extends ITableDescriptor {

	/**
	 * The item type whose query model supplies the fields of the selection.
	 */
	IItemType getItemType();

	void setItemType(IItemType itemType);

	/**
	 * The query model fields of the table's fields, in the same order.
	 */
	List<IField> getSelection();
}
