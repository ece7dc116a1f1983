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
import com.ibm.rational.datacollection.model.InColumn;
import com.ibm.rational.datacollection.model.InRow;
import com.ibm.rational.datacollection.model.LookupColumnMapping;
import com.ibm.rational.datacollection.model.LookupKey;
import com.ibm.rational.datacollection.model.MapGroup;
import com.ibm.rational.datacollection.model.NotMatchType;
import com.ibm.rational.datacollection.model.OutRow;
import com.ibm.rational.datacollection.model.Predicate;
import com.ibm.rational.datacollection.model.PureSQL;
import com.ibm.rational.datacollection.model.QueryXPath;
import com.ibm.rational.datacollection.model.RGType;
import com.ibm.rational.datacollection.model.ResourceGroup;
import com.ibm.rational.datacollection.model.ResourceRow;
import com.ibm.rational.datacollection.model.SQLMapGroup;
import com.ibm.rational.datacollection.model.TableMapping;
import com.ibm.rational.datacollection.model.TaskStatus;
import com.ibm.rational.datacollection.model.TransformType;
import com.ibm.rational.datacollection.model.Transformation;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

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
		return new ResourceGroup(name, enable, supportQuery, authType, type, dbType, title, url, repoItemID, user, password,
				version);
	}

	/**
	 * An exact, case-sensitive name match, and the first match wins. Every group in the list must
	 * have a non-null name, and a null name finds nothing.
	 */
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
		// A non-null order is trimmed and then parsed, so text that is not an integer throws
		// NumberFormatException. Full load is true only for the text true, in any case; null gives
		// false.
		return new DCSResource(name, relativeURL, baseXPath, statement,
				executionOrder == null ? 0 : Integer.parseInt(executionOrder.trim()), Boolean.parseBoolean(fullLoad));
	}

	/**
	 * Resources without a name are skipped, unlike in the group lookup. A null name finds nothing.
	 */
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
		// The constant is on the left, so a null type gives an ODS table mapping.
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

	/**
	 * All three values must match, and a null matches only null. The first such predicate wins.
	 */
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
		// A null column or name gives null. Predicates without a name never match.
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
		// Columns are searched in list order, so when several columns have a predicate of that
		// name, the earliest column's wins. Null entries find nothing and are passed over.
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
		// Filters come in column order and are not deduplicated. The table must not be null.
		List<DataFilter> filters = new ArrayList<DataFilter>();
		for (ColumnMapping column : tableMapping.getColumnMappings()) {
			filters.addAll(column.getDataFilters());
		}
		return filters;
	}

	/**
	 * Every column must have a non-null name. The first exact match wins.
	 */
	public static ColumnMapping getColumnMappingByName(List<ColumnMapping> columns, String name) {
		for (ColumnMapping column : columns) {
			if (column.getName().equals(name)) {
				return column;
			}
		}
		return null;
	}

	/**
	 * The value of the parameter of the name, or null.
	 */
	public static Object getParamValueByName(List<DCSParameter> params, String name) {
		// A null list gives null. So do a missing name and a parameter whose value is null. Every
		// parameter must have a non-null name.
		if (params != null) {
			for (DCSParameter param : params) {
				if (param.getName().equals(name)) {
					return param.getValue();
				}
			}
		}
		return null;
	}

	public static InColumn createInColumn() {
		return new InColumn();
	}

	public static InRow createInRow() {
		return new InRow();
	}

	public static ResourceRow createResourceRow(List<InRow> inRows) {
		return new ResourceRow(inRows);
	}

	public static OutRow createOutRow() {
		return new OutRow();
	}

	public static TaskStatus createTaskStatus(String name, boolean mapGroup) {
		return new TaskStatus(name, mapGroup);
	}

	/**
	 * Columns and values are parallel lists: the value at index i belongs to the column at index
	 * i. Both must always be added together.
	 */
	public static void putOutColumn(OutRow outRow, ColumnMapping column, Object value) {
		outRow.getColumns().add(column);
		outRow.getValues().add(value);
	}

	/**
	 * Puts the column of a database transformation with the values of its predicates, in the order
	 * of the statement's place holders.
	 */
	public static void putDBTransformOutColumn(OutRow outRow, List<Object> referObjs, Map<String, InColumn> inColumnMap,
			ColumnMapping column, RGType type) {
		// There is one value per referred object, in the given order. A predicate becomes the
		// row's text for it, or null when the row lacks it; anything else is kept as it is. The
		// whole list is the column's single value.
		List<Object> values = new ArrayList<Object>();
		for (Object referObj : referObjs) {
			values.add(referObj instanceof Predicate ? getValueFromInColumnMap((Predicate) referObj, inColumnMap, type) : referObj);
		}
		putOutColumn(outRow, column, values);
	}

	/**
	 * The predicate's value in the row: by its column for a database source, else by its XPath.
	 */
	public static String getValueFromInColumnMap(Predicate predicate, Map<String, InColumn> inColumnMap, RGType type) {
		if (predicate == null || inColumnMap == null) {
			return null;
		}
		// A missing key falls back to the other one. A predicate without a column is looked up by
		// its XPath even for a database source, and one without an XPath is looked up by its
		// column for other sources. A null type counts as not a database source.
		String key = RGType.DB == type ? predicate.getColumn() : predicate.getXPath();
		InColumn inColumn = inColumnMap.get(key != null ? key : RGType.DB == type ? predicate.getXPath() : predicate.getColumn());
		return inColumn == null ? null : inColumn.getValue();
	}

	/**
	 * Whether a filter leaves the row out: an EQUAL filter whose values do not hold the row's
	 * value, or a NOTEQUAL filter whose values do.
	 */
	public static boolean isInRowFilted(ResourceGroup rg, List<DataFilter> filters, Map<String, InColumn> inColumnMap) {
		// No filters keep every row; an empty list keeps it too.
		if (filters == null) {
			return false;
		}
		for (DataFilter filter : filters) {
			// A value the row lacks is null. So an EQUAL filter leaves that row out unless null is
			// among its values, and a NOTEQUAL filter keeps it.
			String value = getValueFromInColumnMap(filter.getPredicate(), inColumnMap, rg == null ? null : rg.getType());
			boolean listed = filter.getValues().contains(value);
			// The first filter that excludes ends the check, so a row is kept only if every filter
			// keeps it.
			if (FilterType.NOTEQUAL == filter.getType() ? listed : !listed) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The resources of the list that wait for others: those with a lower execution order among
	 * the list and the running resources (by name in whole).
	 */
	public static List<DCSResource> getDependedResourcesList(List<DCSResource> resources, List<DCSResource> whole,
			Set<String> running) {
		// Running resources are compared too. A running name not found in the whole list is
		// skipped.
		List<DCSResource> pending = new ArrayList<DCSResource>(resources);
		if (running != null) {
			for (String name : running) {
				DCSResource resource = getResourceByLocalName(whole, name);
				if (resource != null) {
					pending.add(resource);
				}
			}
		}
		List<DCSResource> result = new ArrayList<DCSResource>();
		for (DCSResource resource : resources) {
			for (DCSResource other : pending) {
				// The order must be strictly lower, so resources of equal order never hold each
				// other back and a resource never waits on itself. Example: orders 1, 1 and 2
				// return only the resource of order 2.
				if (other.getExecutionOrder() < resource.getExecutionOrder()) {
					result.add(resource);
					break;
				}
			}
		}
		return result;
	}

	/**
	 * The XPaths a REST resource is asked for: the predicates of the columns and lookup keys of
	 * the resource's tables among the given ones, and those of their filters, with the filters'
	 * expressions.
	 */
	public static List<QueryXPath> getQueryXPathsByResource(DCSResource resource, List<TableMapping> tables) {
		// Entries are keyed by XPath in first-seen order, so each XPath is asked for once however
		// many columns name it.
		Map<String, QueryXPath> result = new LinkedHashMap<String, QueryXPath>();
		for (TableMapping table : resource.getTableMappings()) {
			// A null table list means every table of the resource.
			if (tables != null && !tables.contains(table)) {
				continue;
			}
			for (ColumnMapping column : table.getColumnMappings()) {
				List<Predicate> predicates = new ArrayList<Predicate>(column.getPredicates());
				if (column instanceof LookupColumnMapping) {
					for (LookupKey key : ((LookupColumnMapping) column).getLookupKeys()) {
						predicates.add(key.getPredicate());
					}
				}
				for (Predicate predicate : predicates) {
					if (predicate != null && predicate.getXPath() != null) {
						QueryXPath queryXPath = result.get(predicate.getXPath());
						// An XPath that a column or lookup key reads is never filter-only, even if
						// a filter of an earlier column added it first.
						if (queryXPath == null) {
							result.put(predicate.getXPath(), new QueryXPath(predicate.getXPath(), false));
						} else {
							queryXPath.setOnlyFilter(false);
						}
					}
				}
				for (DataFilter filter : column.getDataFilters()) {
					String xPath = filter.getPredicate() == null ? null : filter.getPredicate().getXPath();
					if (xPath == null) {
						continue;
					}
					QueryXPath queryXPath = result.get(xPath);
					if (queryXPath == null) {
						// So far only a filter names this XPath. A later column predicate clears
						// the flag.
						queryXPath = new QueryXPath(xPath, true);
						result.put(xPath, queryXPath);
					}
					StringBuilder expression = new StringBuilder("("); //$NON-NLS-1$
					boolean notEqual = FilterType.NOTEQUAL == filter.getType();
					for (String value : filter.getValues()) {
						// The condition uses the XPath's last step with its prefix kept. Values
						// are joined with and for NOTEQUAL and with or for EQUAL. Example:
						// NOTEQUAL on /a/ns:s with x and y gives (ns:s!='x' and ns:s!='y'); no
						// values give ().
						expression.append(expression.length() > 1 ? (notEqual ? " and " : " or ") : "") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
								.append(xPath.substring(xPath.lastIndexOf('/') + 1)).append(notEqual ? "!=" : "=") //$NON-NLS-1$ //$NON-NLS-2$
								.append('\'').append(value).append('\'');
					}
					// One expression per filter is added to the XPath's list, in filter order.
					queryXPath.getDataFilter().add(expression.append(')').toString());
				}
			}
		}
		return new ArrayList<QueryXPath>(result.values());
	}

	/**
	 * Null-safe equality: two nulls are equal.
	 */
	private static boolean equal(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}
}
