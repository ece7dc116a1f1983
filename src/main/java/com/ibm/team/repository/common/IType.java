package com.ibm.team.repository.common;

/**
 * A type of the repository, named by its model's namespace and its own name.
 */
public interface IType {

	/**
	 * Name and namespace URI together identify the type, as IItemType.IRegistry looks it up.
	 */
	String getName();

	String getNamespaceURI();
}
