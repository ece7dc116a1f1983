package com.ibm.team.repository.service.internal.rdbmap;

import com.ibm.team.repository.service.internal.rdbmodel.Table;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.emf.ecore.EStructuralFeature;

/**
 * A table that stores model objects, and the maps of the features stored in it.
 */
public abstract class TableMap {

	private final Table table;
	private final String qualifiedName;
	/**
	 * The order of adding is the order of the columns in inserts.
	 */
	private final List<FeatureMap> featureMaps = new ArrayList<FeatureMap>();

	/**
	 * @param qualifiedName the name of the table as the provider qualifies it
	 */
	TableMap(Table table, String qualifiedName) {
		this.table = table;
		this.qualifiedName = qualifiedName;
	}

	public Table getTable() {
		return table;
	}

	public String getQualifiedName() {
		return qualifiedName;
	}

	public List<FeatureMap> getFeatureMaps() {
		// A read-only view; maps added later show through.
		return Collections.unmodifiableList(featureMaps);
	}

	/**
	 * @return the map of the feature, searched in inlined helpers too; null if the table does not
	 *         store it
	 */
	public FeatureMap getFeatureMap(EStructuralFeature feature) {
		return find(featureMaps, feature);
	}

	/**
	 * Depth-first by identity, first match wins; helper features of child tables are not found
	 * here, since a MultivaluedFeatureMap has no inlined maps.
	 */
	private static FeatureMap find(List<FeatureMap> maps, EStructuralFeature feature) {
		for (FeatureMap map : maps) {
			if (map.getFeature() == feature) {
				return map;
			}
			FeatureMap inner = find(map.getFeatureMaps(), feature);
			if (inner != null) {
				return inner;
			}
		}
		return null;
	}

	void addFeatureMap(FeatureMap map) {
		featureMaps.add(map);
	}

	/**
	 * @return the name of the table in the notation of the repository's SQL, {SCHEMA.TABLE}
	 */
	public String getStatementName() {
		// For example {REPOSITORY.JPI_MAPPING}.
		return '{' + table.getSchema().getName() + '.' + table.getName() + '}';
	}
}
