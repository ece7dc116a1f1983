package com.ibm.team.repository.common.query.ast;

/**
 * A property that maps string keys to values, such as the extensions of an item.
 */
public interface IExtensionMap {

	/**
	 * Holds when the map has an entry under the key.
	 */
	IPredicate _keyExists(String key);
}
