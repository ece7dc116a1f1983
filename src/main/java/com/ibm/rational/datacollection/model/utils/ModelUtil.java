package com.ibm.rational.datacollection.model.utils;

import com.ibm.rational.datacollection.model.ActionType;
import com.ibm.rational.datacollection.model.AuthType;
import com.ibm.rational.datacollection.model.BaseResourceGroup;
import com.ibm.rational.datacollection.model.ColumnMapping;
import com.ibm.rational.datacollection.model.DBType;
import com.ibm.rational.datacollection.model.DCSParameter;
import com.ibm.rational.datacollection.model.DCSResource;
import com.ibm.rational.datacollection.model.DataFilter;
import com.ibm.rational.datacollection.model.DimensionTableMapping;
import com.ibm.rational.datacollection.model.FactTableMapping;
import com.ibm.rational.datacollection.model.FilterType;
import com.ibm.rational.datacollection.model.LookupColumnMapping;
import com.ibm.rational.datacollection.model.LookupKey;
import com.ibm.rational.datacollection.model.MapGroup;
import com.ibm.rational.datacollection.model.NotMatchType;
import com.ibm.rational.datacollection.model.Predicate;
import com.ibm.rational.datacollection.model.PureSQL;
import com.ibm.rational.datacollection.model.RGType;
import com.ibm.rational.datacollection.model.ResourceGroup;
import com.ibm.rational.datacollection.model.SQLMapGroup;
import com.ibm.rational.datacollection.model.TableMapping;
import com.ibm.rational.datacollection.model.TransformType;
import com.ibm.rational.datacollection.model.Transformation;

import java.util.ArrayList;
import java.util.List;

/**
 * Creates the objects of the mapping model and finds them in lists. Values nothing reads yet are
 * taken and not kept: a resource group's enable, load type and modified-since, a lookup's
 * link-deletion trigger and a filter's action.
 */
public class ModelUtil {

	/** The rdf:type of dimension table maps; a table map of another type is an ODS table. */
	public static final String DIMENSION_TABLE_MAP_TYPE = "http://galbenia.net/ns/dcs#DimensionTableMap"; //$NON-NLS-1$
	/** The rdf:type of fact table maps. */
	public static final String FACT_TABLE_MAP_TYPE = "http://galbenia.net/ns/dcs#FactTableMap"; //$NON-NLS-1$

	private ModelUtil() {
	}

	public static BaseResourceGroup createBaseResourceGroup(String name, String title) {
		return new BaseResourceGroup(name, title);
	}

	public static ResourceGroup createResourceGroup(String name, boolean enable, boolean supportQuery,
			AuthType authType, RGType type, DBType dbType, String title, String url, String repoItemID, String user,
			String password, String loadType, String modifiedSince, String version) {
		return new ResourceGroup(name, supportQuery, authType, type, dbType, title, url, repoItemID, user, password,
				version);
	}

	public static ResourceGroup getResourceGroupByName(List<ResourceGroup> resourceGroups, String name) {
		for (ResourceGroup resourceGroup : resourceGroups) {
			if (resourceGroup.getName().equals(name)) {
				return resourceGroup;
			}
		}
		return null;
	}

	public static MapGroup createMapGroup(String name) {
		return new MapGroup(name);
	}

	public static SQLMapGroup createSQLMapGroup(String name) {
		return new SQLMapGroup(name);
	}

	public static PureSQL createPureSQL(String name, String statement) {
		return new PureSQL(name, statement);
	}

	public static DCSParameter createDCSParameter(String name, String value, Transformation transformation) {
		return new DCSParameter(name, value, transformation);
	}

	public static Transformation createTransformation(TransformType type, String statement) {
		return new Transformation(type, statement);
	}

	/**
	 * A resource; the execution order defaults to 0 and full load to false.
	 */
	public static DCSResource createResource(String name, String relativeURL, String baseXPath, String statement,
			String executionOrder, String fullLoad) {
		return new DCSResource(name, relativeURL, baseXPath, statement,
				executionOrder == null ? 0 : Integer.parseInt(executionOrder.trim()), Boolean.parseBoolean(fullLoad));
	}

	public static DCSResource getResourceByLocalName(List<DCSResource> resources, String name) {
		for (DCSResource resource : resources) {
			if (resource.getName() != null && resource.getName().equals(name)) {
				return resource;
			}
		}
		return null;
	}

	/**
	 * A dimension or fact table mapping by the table map's rdf:type, else an ODS table mapping.
	 */
	public static TableMapping createTableMapping(String name, String schema, String type, String surrogateKey,
			String mapURI) {
		if (DIMENSION_TABLE_MAP_TYPE.equals(type)) {
			return new DimensionTableMapping(name, schema, surrogateKey, mapURI);
		} else if (FACT_TABLE_MAP_TYPE.equals(type)) {
			return new FactTableMapping(name, schema, surrogateKey, mapURI);
		}
		return new TableMapping(name, schema, surrogateKey, mapURI);
	}

	public static ColumnMapping createColumnMapping(String name, boolean deliveryKey, TableMapping tableMapping) {
		return new ColumnMapping(name, deliveryKey);
	}

	public static LookupColumnMapping createLookupColumnMapping(String name, boolean deliveryKey,
			TableMapping tableMapping, TableMapping referredTableMapping, String parentColumn,
			NotMatchType notMatchType, boolean andCondition, boolean containedTrigger) {
		return new LookupColumnMapping(name, deliveryKey, referredTableMapping, parentColumn, notMatchType,
				andCondition);
	}

	public static LookupKey createLookupKey(String name, Predicate predicate) {
		return new LookupKey(name, predicate);
	}

	public static Predicate createPredicate(String xPath, String predicate, String name, String column) {
		return new Predicate(xPath, predicate, name, column);
	}

	public static Predicate getPredicateByXPathAndPredicateAndColumn(List<Predicate> predicates, String xPath,
			String predicate, String column) {
		for (Predicate candidate : predicates) {
			if (equal(candidate.getXPath(), xPath) && equal(candidate.getPredicate(), predicate)
					&& equal(candidate.getColumn(), column)) {
				return candidate;
			}
		}
		return null;
	}

	/**
	 * The column's predicate of the name, or null.
	 */
	public static Predicate getPredicateByDCSName(ColumnMapping column, String name) {
		if (column != null && name != null) {
			for (Predicate predicate : column.getPredicates()) {
				if (name.equals(predicate.getName())) {
					return predicate;
				}
			}
		}
		return null;
	}

	/**
	 * The first predicate of the name among the columns', or null.
	 */
	public static Predicate getPredicateByDCSName(List<ColumnMapping> columns, String name) {
		for (ColumnMapping column : columns) {
			Predicate predicate = getPredicateByDCSName(column, name);
			if (predicate != null) {
				return predicate;
			}
		}
		return null;
	}

	public static DataFilter createDataFilter(FilterType type, ActionType action, Predicate predicate) {
		return new DataFilter(type, predicate);
	}

	/**
	 * The filters of all the table's columns.
	 */
	public static List<DataFilter> getFiltersFromTableMappings(TableMapping tableMapping) {
		List<DataFilter> filters = new ArrayList<DataFilter>();
		for (ColumnMapping column : tableMapping.getColumnMappings()) {
			filters.addAll(column.getDataFilters());
		}
		return filters;
	}

	private static boolean equal(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}
}
