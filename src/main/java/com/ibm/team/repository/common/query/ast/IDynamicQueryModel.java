package com.ibm.team.repository.common.query.ast;

/**
 * A query model whose fields can also be looked up by property name.
 */
public interface IDynamicQueryModel {

	/**
	 * The field of the property with this name, or null if the model's class has no attribute of
	 * that name whose type a field can hold.
	 */
	IField getField(String name);
}
