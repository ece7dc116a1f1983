package com.ibm.team.repository.common.internal.queryast;

import com.ibm.team.repository.common.query.ast.IExtensionMap;
import com.ibm.team.repository.common.query.ast.IPredicate;

import org.eclipse.emf.ecore.EClass;

/**
 * The entries of a map property of the parent's objects: objects of a map entry class, with a
 * "key" and a "value".
 */
public class AstExtensionMap extends AstQueryModel implements IExtensionMap {

	public AstExtensionMap(AstQueryModel parent, String featureName, EClass entryClass) {
		super(parent, featureName, entryClass);
	}

	public IPredicate _keyExists(String key) {
		// Matches entries whose "key" equals the given key. The value is not looked at.
		return stringField("key")._eq(key); //$NON-NLS-1$
	}
}
