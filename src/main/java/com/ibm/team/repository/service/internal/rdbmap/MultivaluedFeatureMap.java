package com.ibm.team.repository.service.internal.rdbmap;

import org.eclipse.emf.ecore.EStructuralFeature;

/**
 * A many-valued feature, stored in a child table: one row per value, with the position of the
 * value in the feature.
 */
public class MultivaluedFeatureMap extends FeatureMap {

	private final ChildTableMap childTableMap;

	MultivaluedFeatureMap(EStructuralFeature feature, boolean itemRef, boolean helperRef, ChildTableMap childTableMap, boolean hashUrls) {
		// No column and no inlined maps: the values live only in the child table, so
		// getFirstAttributeColumn gives null.
		super(feature, itemRef, helperRef, null, null, hashUrls);
		this.childTableMap = childTableMap;
	}

	public ChildTableMap getChildTableMap() {
		return childTableMap;
	}
}
