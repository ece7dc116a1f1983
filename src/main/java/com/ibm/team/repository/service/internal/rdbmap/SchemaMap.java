package com.ibm.team.repository.service.internal.rdbmap;

import com.ibm.team.repository.common.model.RepositoryPackage;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.db.provider.IDbProvider;
import com.ibm.team.repository.service.internal.rdbmodel.Column;
import com.ibm.team.repository.service.internal.rdbmodel.Schema;
import com.ibm.team.repository.service.internal.rdbmodel.Table;
import com.ibm.team.repository.service.internal.verticalRegistry.MappingException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EClassifier;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EStructuralFeature;

/**
 * The tables of the items of one model package (a component), in the schema named after the last
 * segment of the package's namespace (REPOSITORY for com.ibm.team.repository): a table for each
 * concrete item class, named after the class in upper case with underscores between words
 * (JPIMapping gives JPI_MAPPING), with a column for each persistent single-valued feature, and a
 * child table for each many-valued one, named after its table and the feature. Helper objects
 * inside helpers held in child tables, and references to objects that are neither items nor
 * contained, are not stored in columns.
 */
public class SchemaMap {

	private final Schema schema;
	private final IDbProvider provider;
	private final Map<EClass, ItemTableMap> tableMaps = new LinkedHashMap<EClass, ItemTableMap>();

	private SchemaMap(Schema schema, IDbProvider provider) {
		this.schema = schema;
		this.provider = provider;
	}

	/**
	 * Maps the item classes of a model package.
	 */
	public static SchemaMap build(EPackage ePackage, IDbProvider provider) {
		// All tables of the package go into one schema.
		SchemaMap map = new SchemaMap(new Schema(schemaNameFor(ePackage)), provider);
		EClass itemClass = RepositoryPackage.eINSTANCE.getItem();
		for (EClassifier classifier : ePackage.getEClassifiers()) {
			if (classifier instanceof EClass) {
				EClass eClass = (EClass) classifier;
				// Abstract classes, non-items and items with no handle class get no table.
				if (!eClass.isAbstract() && itemClass.isSuperTypeOf(eClass) && RepositoryPackage.handleClassFor(eClass) != null) {
					map.mapItemClass(eClass);
				}
			}
		}
		return map;
	}

	/**
	 * @return the schema of the tables of a model package: the last segment of its namespace, in
	 *         upper case
	 */
	public static String schemaNameFor(EPackage ePackage) {
		String nsURI = ePackage.getNsURI();
		// The text after the last '.' or '/', or the whole URI when neither occurs:
		// "com.ibm.team.repository" gives "repository".
		String last = nsURI.substring(Math.max(nsURI.lastIndexOf('.'), nsURI.lastIndexOf('/')) + 1);
		String name = last.toUpperCase(Locale.ENGLISH).replaceAll("[^A-Z0-9_]", "_"); //$NON-NLS-1$ //$NON-NLS-2$
		// An empty name or one starting with a digit gets an 'S' in front: "2x" gives "S2X".
		return name.length() == 0 || Character.isDigit(name.charAt(0)) ? 'S' + name : name;
	}

	/**
	 * @return the name of a class or feature in upper case, with an underscore before each word
	 */
	static String dbName(String name) {
		// "itemId" gives ITEM_ID, "version2Name" VERSION2_NAME, "JPIMapping" JPI_MAPPING; chars
		// other than letters and digits become '_'.
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < name.length(); i++) {
			char c = name.charAt(i);
			if (i > 0 && Character.isUpperCase(c)) {
				char previous = name.charAt(i - 1);
				boolean nextIsLower = i + 1 < name.length() && Character.isLowerCase(name.charAt(i + 1));
				if (Character.isLowerCase(previous) || Character.isDigit(previous) || (Character.isUpperCase(previous) && nextIsLower)) {
					sb.append('_');
				}
			}
			sb.append(Character.isLetterOrDigit(c) ? Character.toUpperCase(c) : '_');
		}
		return sb.toString();
	}

	public Schema getSchema() {
		return schema;
	}

	/**
	 * @return the tables of the item classes, in the order of the package
	 */
	public List<ItemTableMap> getRoots() {
		return Collections.unmodifiableList(new ArrayList<ItemTableMap>(tableMaps.values()));
	}

	/**
	 * @throws MappingException if the class is not an item class of the package
	 */
	public ItemTableMap getTableMap(EClass itemClass) throws MappingException {
		ItemTableMap map = tableMaps.get(itemClass);
		if (map == null) {
			throw new MappingException(NLS.bind("The class {0} has no table in the schema {1}", itemClass.getName(), schema.getName())); //$NON-NLS-1$
		}
		return map;
	}

	private void mapItemClass(EClass eClass) {
		Table table = schema.addTable(limit(dbName(eClass.getName()), provider.getMaxTableNameLength()));
		table.addColumn(ItemTableMap.ITEM_UUID, provider.getUuidTypeName(), true);
		table.addColumn(ItemTableMap.STATE_UUID, provider.getUuidTypeName(), true);
		// Rows are deleted by ITEM_UUID, which this index covers.
		table.addIndex(indexName(table, ItemTableMap.ITEM_UUID), false, ItemTableMap.ITEM_UUID);
		ItemTableMap map = new ItemTableMap(eClass, table, provider.getQualifiedName(table));
		RepositoryPackage p = RepositoryPackage.eINSTANCE;
		// Holds the classes being inlined, so a helper of one of them is not inlined again.
		Set<EClass> path = new HashSet<EClass>();
		path.add(eClass);
		for (EStructuralFeature feature : eClass.getEAllStructuralFeatures()) {
			// These are held in the ITEM_UUID and STATE_UUID columns added above.
			if (feature == p.getItemHandle_ItemId() || feature == p.getItemHandle_StateId()) {
				continue;
			}
			FeatureMap featureMap = mapFeature(table, feature, "", path, true); //$NON-NLS-1$
			if (featureMap != null) {
				map.addFeatureMap(featureMap);
			}
		}
		tableMaps.put(eClass, map);
	}

	/**
	 * @param prefix the prefix of the columns, for the features of an inlined helper
	 * @param path the classes whose objects hold the feature, which are not inlined again
	 * @param manyAllowed whether a many-valued feature gets a child table here
	 * @return the map of the feature, or null if it is not stored in columns
	 */
	private FeatureMap mapFeature(Table table, EStructuralFeature feature, String prefix, Set<EClass> path, boolean manyAllowed) {
		if (feature.isTransient() || feature.isDerived()) {
			return null;
		}
		boolean hashUrls = provider.needsUrlHashes();
		boolean itemRef = false;
		boolean helperRef = false;
		ColumnMap.Kind kind;
		org.eclipse.emf.ecore.EDataType dataType = null;
		if (feature instanceof EAttribute) {
			dataType = ((EAttribute) feature).getEAttributeType();
			kind = ColumnMap.kindOf(dataType);
		} else {
			EReference reference = (EReference) feature;
			EClass target = reference.getEReferenceType();
			// Item references, single or many, are stored by item id.
			if (RepositoryPackage.eINSTANCE.getItemHandle().isSuperTypeOf(target)) {
				itemRef = true;
				kind = ColumnMap.Kind.ITEM_ID;
			} else if (reference.isContainment()) {
				helperRef = true;
				kind = null;
			} else {
				// References that are neither to items nor contained are not stored.
				return null;
			}
		}
		// An inlined helper feature "lastModified" under "details" gives DETAILS_LAST_MODIFIED.
		String columnName = prefix + dbName(feature.getName());
		if (feature.isMany()) {
			// manyAllowed is false inside child tables, so nested many-valued features are
			// dropped.
			if (!manyAllowed) {
				return null;
			}
			ChildTableMap child = mapChildTable(table, feature, columnName, kind, dataType, helperRef, path);
			// A child table name already in use leaves the feature unstored.
			if (child == null) {
				return null;
			}
			return new MultivaluedFeatureMap(feature, itemRef, helperRef, child, hashUrls);
		}
		if (helperRef) {
			EClass helperClass = ((EReference) feature).getEReferenceType();
			// Stops a helper class that contains itself from recursing forever; the feature is
			// then not stored.
			if (path.contains(helperClass)) {
				return null;
			}
			path.add(helperClass);
			List<FeatureMap> inlined = new ArrayList<FeatureMap>();
			for (EStructuralFeature helperFeature : helperClass.getEAllStructuralFeatures()) {
				FeatureMap map = mapFeature(table, helperFeature, columnName + '_', path, manyAllowed);
				if (map != null) {
					inlined.add(map);
				}
			}
			// Removed again so sibling features may inline the same class.
			path.remove(helperClass);
			return new FeatureMap(feature, false, true, null, inlined, hashUrls);
		}
		// Every column gets this limit; only string kinds use it for their type and for cutting.
		int maxLength = provider.getQueryableStringColumnTruncationLimit();
		Column column = table.addColumn(uniqueColumnName(table, columnName), ColumnMap.sqlType(kind, provider, maxLength), true);
		return new FeatureMap(feature, itemRef, false, new ColumnMap(column, kind, dataType, maxLength), null, hashUrls);
	}

	private ChildTableMap mapChildTable(Table parent, EStructuralFeature feature, String columnName, ColumnMap.Kind kind, org.eclipse.emf.ecore.EDataType dataType,
			boolean helperRef, Set<EClass> path) {
		// Item table JPI_MAPPING with feature "urls" gives JPI_MAPPING_URLS, cut to the provider's
		// limit.
		String tableName = limit(parent.getName() + '_' + columnName, provider.getMaxTableNameLength());
		if (schema.getTable(tableName) != null) {
			return null;
		}
		Table table = schema.addTable(tableName);
		String uuidType = provider.getUuidTypeName();
		Column parentKey = table.addColumn(ChildTableMap.PARENT_KEY, uuidType, false);
		table.addColumn(ChildTableMap.PARENT_STATE, uuidType, false);
		Column position = table.addColumn(ChildTableMap.POSITION, provider.getColumnType(java.sql.Types.INTEGER), false);
		table.addIndex(indexName(table, ChildTableMap.PARENT_KEY), false, ChildTableMap.PARENT_KEY);
		// Keys and positions are not string kinds, so their maxLength of 0 never cuts anything.
		ChildTableMap child = new ChildTableMap(table, provider.getQualifiedName(table), new ColumnMap(parentKey, ColumnMap.Kind.UUID, null, 0),
				new ColumnMap(position, ColumnMap.Kind.INT, null, 0), helperRef);
		boolean hashUrls = provider.needsUrlHashes();
		if (helperRef) {
			EClass helperClass = ((EReference) feature).getEReferenceType();
			// A helper class already on the path leaves a table with only its key and position
			// columns, so its rows hold only positions.
			if (path.contains(helperClass)) {
				return child;
			}
			path.add(helperClass);
			for (EStructuralFeature helperFeature : helperClass.getEAllStructuralFeatures()) {
				// No prefix is needed in a table of its own.
				FeatureMap map = mapFeature(table, helperFeature, "", path, false); //$NON-NLS-1$
				if (map != null) {
					child.addFeatureMap(map);
				}
			}
			path.remove(helperClass);
		} else {
			int maxLength = provider.getQueryableStringColumnTruncationLimit();
			Column column = table.addColumn(uniqueColumnName(table, columnName), ColumnMap.sqlType(kind, provider, maxLength), true);
			// The item-reference flag follows from the kind chosen in mapFeature.
			child.addFeatureMap(new FeatureMap(feature, kind == ColumnMap.Kind.ITEM_ID, false, new ColumnMap(column, kind, dataType, maxLength), null, hashUrls));
		}
		return child;
	}

	/**
	 * Adds an index over the first column of the feature, if the table has none yet. Used for the
	 * columns of URLs, which a provider that hashes URLs searches by their hashes.
	 */
	public void addConditionalIndex(TableMap tableMap, FeatureMap featureMap) {
		ColumnMap column = featureMap.getFirstAttributeColumn();
		// Features with no column, such as many-valued ones, and column types the provider refuses
		// get no index.
		if (column == null || !provider.okToIndex(column.getColumn().getSqlType())) {
			return;
		}
		tableMap.getTable().addIndex(indexName(tableMap.getTable(), column.getDbName()), false, column.getDbName());
	}

	/**
	 * Column names are unique in a table and are not reserved words of the provider.
	 */
	private String uniqueColumnName(Table table, String name) {
		// Three chars are kept for the suffixes: with a limit of 30 the base has at most 27,
		// leaving room for '_' and a counter up to 99.
		String base = limit(name, provider.getMaxColumnNameLength() - 3);
		if (provider.getReservedWords().contains(base)) {
			base = base + '_';
		}
		String candidate = base;
		// Duplicates count from 2: NAME, NAME2, NAME3.
		for (int i = 2; table.getColumn(candidate) != null; i++) {
			candidate = base + i;
		}
		return candidate;
	}

	private String indexName(Table table, String columnName) {
		// Cut to the provider's limit, so long table and column names shorten the index name.
		return limit(table.getName() + '_' + columnName + "_IDX", provider.getMaxIndexNameLength()); //$NON-NLS-1$
	}

	private static String limit(String name, int maxLength) {
		return name.length() > maxLength ? name.substring(0, maxLength) : name;
	}
}
