package com.ibm.team.repository.service.internal.rdbmap;

import com.ibm.team.repository.common.model.RepositoryPackage;

import java.util.Collections;
import java.util.List;

import org.eclipse.emf.ecore.EAnnotation;
import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;

/**
 * How a feature of a model class is stored in the tables of its component: an attribute or a
 * reference to an item in a column, a single contained helper object in the columns of its own
 * features (inlined, their names prefixed with the feature's), a many-valued feature in a child
 * table (see {@link MultivaluedFeatureMap}).
 */
public class FeatureMap {

	/**
	 * Detail key of an annotation with source {@link RepositoryPackage#eNS_URI} on a string
	 * attribute; the value "true" marks the attribute as holding URLs, which a server rename maps.
	 */
	public static final String URL = "url"; //$NON-NLS-1$

	private final EStructuralFeature feature;
	private final boolean itemRef;
	private final boolean helperRef;
	private final ColumnMap column;
	private final List<FeatureMap> inlined;
	private final boolean hashUrls;

	/**
	 * @param column the column of an attribute or item reference, null for a helper
	 * @param inlined the maps of the features of a single inlined helper, else empty
	 * @param hashUrls whether the database compares URLs by their hashes
	 */
	FeatureMap(EStructuralFeature feature, boolean itemRef, boolean helperRef, ColumnMap column, List<FeatureMap> inlined, boolean hashUrls) {
		this.feature = feature;
		this.itemRef = itemRef;
		this.helperRef = helperRef;
		this.column = column;
		// A null list becomes empty, so callers and recursion never see null; the list is wrapped,
		// not copied, so later changes to it show through.
		this.inlined = inlined == null ? Collections.<FeatureMap> emptyList() : Collections.unmodifiableList(inlined);
		this.hashUrls = hashUrls;
	}

	public EStructuralFeature getFeature() {
		return feature;
	}

	/**
	 * @return whether the feature references items (by their handles)
	 */
	public boolean isItemRef() {
		return itemRef;
	}

	/**
	 * @return whether the feature holds helper objects, which are contained and not items
	 */
	public boolean isHelperRef() {
		return helperRef;
	}

	public boolean isMany() {
		return feature.isMany();
	}

	/**
	 * @return the maps of the features of an inlined single helper; empty for other features
	 */
	public List<FeatureMap> getFeatureMaps() {
		return inlined;
	}

	/**
	 * @return the column of an attribute or of a single item reference; for an inlined helper,
	 *         the first column of its features; null for a feature with no column of its own
	 */
	public ColumnMap getFirstAttributeColumn() {
		// Searches depth-first in feature order; a helper whose features have no columns, for
		// example only many-valued ones, yields null.
		if (column != null) {
			return column;
		}
		for (FeatureMap map : inlined) {
			ColumnMap first = map.getFirstAttributeColumn();
			if (first != null) {
				return first;
			}
		}
		return null;
	}

	/**
	 * @return whether the feature is a string attribute marked as holding URLs (see {@link #URL})
	 */
	public boolean isURLStringAttribute() {
		// Only attributes whose instance class is exactly String can be URL attributes.
		if (!(feature instanceof EAttribute) || ((EAttribute) feature).getEAttributeType().getInstanceClass() != String.class) {
			return false;
		}
		EAnnotation annotation = feature.getEAnnotation(RepositoryPackage.eNS_URI);
		// A missing detail, or any value but "true" in any case, gives false.
		return annotation != null && Boolean.parseBoolean(annotation.getDetails().get(URL));
	}

	/**
	 * @return whether the feature holds URLs that the database compares by their hashes
	 */
	public boolean isURLStringAttributeToHash() {
		return hashUrls && isURLStringAttribute();
	}

	/**
	 * @return the value of the column of a single attribute or item reference of the object
	 */
	Object columnValue(EObject owner) {
		// A missing inlined helper gives a null owner, so each of its columns is written as NULL.
		return owner == null ? null : owner.eGet(feature);
	}

	ColumnMap getColumn() {
		return column;
	}
}
