/*
 * Turns a Jena RDF mapping model into the in-memory mapping model held by MapGroupStorage: base
 * resource groups, resource groups with their connection settings and parameters, map groups,
 * table mappings, column mappings, lookups, filters and transformations. parseRDFToMapGroupMap
 * empties the storage, registers base resource groups, attaches resource groups to them, and then
 * walks every map group found under the ODS, dimension, fact, history and pure-SQL properties.
 * Tables, DCS resources and predicates are cached in maps and lists passed down through the
 * recursive calls, so an object referred to from several places is built once and shared. Referred
 * tables (lookup parents, dimension dependencies, fact partitions) and depended map groups are
 * parsed on demand by recursion. Local transformation strings are reduced to a bare function name
 * plus an ordered list of referred objects. Database transformations become statements with ?
 * placeholders.
 */
package com.ibm.rational.datacollection.model.mapping;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.ResIterator;
import com.hp.hpl.jena.rdf.model.Resource;
import com.ibm.rational.datacollection.model.ActionType;
import com.ibm.rational.datacollection.model.BaseResourceGroup;
import com.ibm.rational.datacollection.model.ColumnMapping;
import com.ibm.rational.datacollection.model.DBType;
import com.ibm.rational.datacollection.model.DCSParameter;
import com.ibm.rational.datacollection.model.DCSResource;
import com.ibm.rational.datacollection.model.DataFilter;
import com.ibm.rational.datacollection.model.DeliveryType;
import com.ibm.rational.datacollection.model.DimensionTableMapping;
import com.ibm.rational.datacollection.model.FactTableMapping;
import com.ibm.rational.datacollection.model.FilterType;
import com.ibm.rational.datacollection.model.LookupColumnMapping;
import com.ibm.rational.datacollection.model.LookupKey;
import com.ibm.rational.datacollection.model.MapGroup;
import com.ibm.rational.datacollection.model.NotMatchType;
import com.ibm.rational.datacollection.model.Predicate;
import com.ibm.rational.datacollection.model.PureSQL;
import com.ibm.rational.datacollection.model.ResourceGroup;
import com.ibm.rational.datacollection.model.SQLMapGroup;
import com.ibm.rational.datacollection.model.TableMapping;
import com.ibm.rational.datacollection.model.TransformType;
import com.ibm.rational.datacollection.model.Transformation;
import com.ibm.rational.datacollection.model.exception.ModelException;
import com.ibm.rational.datacollection.model.storage.MapGroupStorage;
import com.ibm.rational.datacollection.model.utils.CrytographerUtil;
import com.ibm.rational.datacollection.model.utils.ModelUtil;
import com.ibm.rational.datacollection.model.utils.RDFUtil;
import com.ibm.rational.datacollection.model.utils.StringUtil;
import com.ibm.rational.datacollection.model.vocabulary.Common;
import com.ibm.rational.datacollection.model.vocabulary.DataCollectionService;
import com.ibm.rational.datacollection.model.vocabulary.R2RML;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentMap;
import java.util.regex.Matcher;

/**
 * Parser to parse RDF model to mapping object model
 */
public class MappingParser {

	/**
	 * Parse RDF to MapGroup model
	 * 
	 * @param model
	 * @throws ModelException
	 */
	public static void parseRDFToMapGroupMap(Model model, DBType dbType) throws ModelException {
		// Storage is initialised and then emptied, so every call rebuilds the map groups from this
		// model alone and results of an earlier call are dropped.
		MapGroupStorage.initMapGroupStorage();
		MapGroupStorage.clearMapGroupStorage();
		// Base resource groups are collected first, because resource groups and resource infos
		// parsed later look their base group up in this map by local name.
		ConcurrentMap<String, BaseResourceGroup> brgMap = MapGroupStorage.getBaseResourceGroupMap();
		// Every resource with a dcterms title is offered; parseBaseResourceGroupToMap keeps only
		// the ones typed as base resource groups and ignores the rest.
		ResIterator rdfIt = model.listResourcesWithProperty(Common.DCTERMS_TITLE_PROP);
		while (rdfIt.hasNext()) {
			Resource rdfResource = rdfIt.next();
			parseBaseResourceGroupToMap(brgMap, rdfResource);
		}
		// Resources carrying a base URL are resource-group candidates; each is attached to its
		// base resource group, which is created at this point if the first pass did not register
		// it.
		rdfIt = model.listResourcesWithProperty(DataCollectionService.DCS_BASEURL_PROP);
		while (rdfIt.hasNext()) {
			Resource rdfResource = rdfIt.next();
			parseResourceGroupToBRG(brgMap, rdfResource);
		}
		// These four caches live for the whole call and are shared by every map group parsed
		// below: tables keyed by mapping local name, the DCS resources found per table key, every
		// DCS resource created so far, and every predicate created so far. Sharing them is what
		// makes two map groups that name the same table hold the same TableMapping object.
		LinkedHashMap<String, TableMapping> tableMaps = new LinkedHashMap<String, TableMapping>();
		Map<String,List<DCSResource>> tableDCSResourceMaps = new HashMap<String,List<DCSResource>>();
		List<DCSResource> tempResources = new ArrayList<DCSResource>();
		List<Predicate> tempPredicates = new ArrayList<Predicate>();
		// A map group can show up in several of the following lists, for example one holding both
		// ODS and fact tables; parseMapGroup returns the stored instance on the second visit, so
		// each group is populated once.
		rdfIt = model.listResourcesWithProperty(DataCollectionService.DCS_ODSTABLEMAP_PROP);
		while (rdfIt.hasNext()) {
			Resource rdfResource = rdfIt.next();
			parseMapGroup(brgMap, tableMaps, tableDCSResourceMaps, rdfResource, dbType, tempResources, tempPredicates);
		}
		rdfIt = model.listResourcesWithProperty(DataCollectionService.DCS_DIMENSIONTABLEMAP_PROP);
		while (rdfIt.hasNext()) {
			Resource rdfResource = rdfIt.next();
			parseMapGroup(brgMap, tableMaps, tableDCSResourceMaps, rdfResource, dbType, tempResources, tempPredicates);
		}
		rdfIt = model.listResourcesWithProperty(DataCollectionService.DCS_FACTTABLEMAP_PROP);
		while (rdfIt.hasNext()) {
			Resource rdfResource = rdfIt.next();
			parseMapGroup(brgMap, tableMaps, tableDCSResourceMaps, rdfResource, dbType, tempResources, tempPredicates);
		}
		rdfIt = model.listResourcesWithProperty(DataCollectionService.DCS_HISTORYTABLEMAP_PROP);
		while (rdfIt.hasNext()) {
			Resource rdfResource = rdfIt.next();
			parseMapGroup(brgMap, tableMaps, tableDCSResourceMaps, rdfResource, dbType, tempResources, tempPredicates);
		}

		// Pure SQL MapGroup
		rdfIt = model.listResourcesWithProperty(DataCollectionService.DCS_PURESQL_PROP);
		while (rdfIt.hasNext()) {
			Resource rdfResource = rdfIt.next();
			parseMapGroup(brgMap, tableMaps, tableDCSResourceMaps, rdfResource, dbType, tempResources, tempPredicates);
		}
		// The caches are only needed while parsing; clearing these local collections does not
		// touch the map groups already put into storage.
		tableMaps.clear();
		tableDCSResourceMaps.clear();
		tempResources.clear();
		tempPredicates.clear();
		tableMaps = null;
		tableDCSResourceMaps = null;
		tempResources = null;
		tempPredicates = null;
	}

	/**
	 * Parse MapGroup to model, it can be normal group or SQL single group.
	 * 
	 * @param tableMaps
	 * @param rdfResource
	 * @return
	 * @throws ModelException
	 */
	@SuppressWarnings("unchecked")
	private static MapGroup parseMapGroup(Map<String, BaseResourceGroup> brgMap, LinkedHashMap<String, TableMapping> tableMaps,
			Map<String,List<DCSResource>> tableDCSResourceMaps,
			Resource rdfResource, DBType dbType, List<DCSResource> tempResources, List<Predicate> tempPredicates)
			throws ModelException {
		// Builds or returns the MapGroup named by the resource's local name. A group already in
		// MapGroupStorage is returned untouched, which deduplicates the outer loops and ends
		// recursion over dependency cycles, since a new group is stored before its tables and
		// dependencies are parsed. A null resource yields null.
		MapGroup result = null;
		if (rdfResource != null) {
			// Parse MapGroup Basic info
			String title = RDFUtil.getPropertyValue(rdfResource, Common.DCTERMS_TITLE_PROP);
			String name = rdfResource.getLocalName();
			String version = RDFUtil.getPropertyValue(rdfResource, DataCollectionService.DCS_VERSION_PROP);
			MapGroup mg = MapGroupStorage.getMapGroup(name);
			boolean isPure = false;
			// Any dcs pure-SQL child makes this an SQLMapGroup, whose content is SQL statements
			// instead of table mappings.
			List<Resource> pureResources = RDFUtil.getChildResources(rdfResource, DataCollectionService.DCS_PURESQL_PROP);
			if (pureResources != null && pureResources.size() > 0) {
				isPure = true;
			}

			// The early return skips title, version, tables and dependencies entirely; whatever
			// the first visit built is kept as it is.
			if (mg != null) {
				return mg;
			} else {
				if (isPure) {
					mg = ModelUtil.createSQLMapGroup(name);
				} else {
					mg = ModelUtil.createMapGroup(name);
				}
				mg.setTitle(title);
				mg.setVersion(version);
				// Stored before its contents are parsed, so a dependency chain that leads back to
				// this group finds this instance instead of recursing again.
				MapGroupStorage.putMapGroup(mg);
			}

			// Populate contain tables and BRG,
			if (isPure) {
				parseSQLMapGroup(rdfResource, pureResources, mg, dbType);
			} else {
				// Table maps are gathered in the fixed order ODS, dimension, fact, history; this
				// is the order in which they are parsed and added to the group.
				List<Resource> tableResources = new ArrayList<Resource>();
				List<Resource> odsResources = RDFUtil.getChildResources(rdfResource, DataCollectionService.DCS_ODSTABLEMAP_PROP);
				if (odsResources != null && odsResources.size() > 0) {
					tableResources.addAll(odsResources);
				}
				List<Resource> dimensionResources = RDFUtil.getChildResources(rdfResource, DataCollectionService.DCS_DIMENSIONTABLEMAP_PROP);
				if (dimensionResources != null && dimensionResources.size() > 0) {
					tableResources.addAll(dimensionResources);
				}
				List<Resource> factResources = RDFUtil.getChildResources(rdfResource, DataCollectionService.DCS_FACTTABLEMAP_PROP);
				if (factResources != null && factResources.size() > 0) {
					tableResources.addAll(factResources);
				}
				
				List<Resource> historyResources = RDFUtil.getChildResources(rdfResource, DataCollectionService.DCS_HISTORYTABLEMAP_PROP);
				if (historyResources != null && historyResources.size() > 0) {
					tableResources.addAll(historyResources);
				}
				// tableResources also serves as the list of the group's own tables:
				// parseResourceInfo adds a base resource group to this map group only when the
				// table it is parsing is in this list, not when it reached the table through a
				// lookup or dependency.
				if (tableResources != null && tableResources.size() > 0) {
					for (Resource tableResource : tableResources) {
						// A null parentDCSResources here means the table's resources are appended
						// at the end of each base resource group's list instead of being placed
						// before the resources of a referring table.
						TableMapping tm = parseResourceInfo(brgMap, tableMaps, tableDCSResourceMaps, mg, tableResource,
								tableResources, tempResources,
								tempPredicates, dbType, null);
						if (tm != null) {
							List<TableMapping> containedTableMappings = mg.getContainedTableMappings();
							if (!containedTableMappings.contains(tm)) {
								containedTableMappings.add(tm);
							}
							// Resources were recorded under this table key by parseTableMap on the
							// table's first parse, so a second map group that gets the same table
							// from the cache still receives them.
							String tableKey = tm.getMapURI();
							List<DCSResource> resources = tableDCSResourceMaps.get(tableKey);
							if (resources != null) {
								for (DCSResource resource : resources) {
									List<DCSResource> targetResources = mg.getContainedResources();
									if (!targetResources.contains(resource)) {
										targetResources.add(resource);
									}
								}
							}
						}
					}
				}
			}
			// Recursive parse depended MapGroups
			List<Resource> dependedResources = RDFUtil.getChildResources(rdfResource, DataCollectionService.DCS_DEPENDENCY_PROP);
			// Each dcs dependency names another map group; it is taken from storage or parsed on
			// the spot with the same caches, and linked once even if it is listed twice.
			if (dependedResources != null && dependedResources.size() > 0) {
				for (Resource dependedResource : dependedResources) {
					String dependedName = dependedResource.getLocalName();
					MapGroup dependedMG = MapGroupStorage.getMapGroup(dependedName);
					if (dependedMG == null) {
						// The depended resource itself is passed, so its title, tables and own
						// dependencies are read from that resource and not from this one.
						dependedMG = parseMapGroup(brgMap, tableMaps,
								tableDCSResourceMaps, dependedResource, dbType, tempResources,
								tempPredicates);
					}
					if (dependedMG != null && !mg.getDependedMapGroups().contains(dependedMG)) {
						mg.getDependedMapGroups().add(dependedMG);
					}
				}
			}

			result = mg;
		}
		return result;
	}

	/**
	 * Parse parameters(name,value) to model
	 * 
	 * @param parameters
	 * @param paraName
	 * @param paraValue
	 * @param localTransform
	 * @throws ModelException 
	 */
	public static void parseParameters(List<DCSParameter> parameters, String paraName, String paraValue,
			String localTransform) throws ModelException {
		// Adds one DCSParameter built from name, value and optional local transformation; nothing
		// happens for a null list or a null or empty name. A parameter equal to one already in the
		// list is not added again.
		if (parameters == null || paraName == null || paraName.length() == 0) {
			return;
		} else {
			Transformation transform = null;
			if (localTransform != null) {
				transform = ModelUtil.createTransformation(TransformType.LOCAL, localTransform.trim());
				// The column argument is null, so among the local functions only getparameter and
				// getdcslastmodifiedtime are rewritten here; the other parsers return at once
				// without a column and leave the statement as written.
				analyzeLocalTransform(transform, null);
			}
			DCSParameter rgParameter = ModelUtil.createDCSParameter(paraName, paraValue, transform);
			if (!parameters.contains(rgParameter)) {
				parameters.add(rgParameter);
			}
		}

	}

	/**
	 * Parse RDF to model, specifically for SQLMapGroup
	 * 
	 * @param rdfResource
	 * @param pureResources
	 * @param mg
	 */
	private static void parseSQLMapGroup(Resource rdfResource, List<Resource> pureResources, MapGroup mg, DBType dbType)
			throws ModelException {
		// Fills an SQLMapGroup with one PureSQL per pure-SQL child and then reads the group's own
		// dcs parameters. Nothing is done when the group is not an SQLMapGroup or there are no
		// pure-SQL children.
		if (mg == null || !(mg instanceof SQLMapGroup) || rdfResource == null || pureResources == null || pureResources.size() == 0) {
			return;
		} else {
			SQLMapGroup sqlMG = (SQLMapGroup) mg;
			for (Resource pureResource : pureResources) {
				String localName = pureResource.getLocalName();
				// Each child is read like a logical table: its R2RML SQL query node supplies the
				// default statement and any non-blank override for dbType, as chosen by
				// parseSQLQuery.
				String statement = parseSQLQuery(pureResource, dbType);
				PureSQL pureSQL = ModelUtil.createPureSQL(localName, statement);
				// The PureSQL takes the child's local name; an equal entry already in the list is
				// skipped, so the list does not grow on a repeated child.
				if (!sqlMG.getPureSQLs().contains(pureSQL)) {
					sqlMG.getPureSQLs().add(pureSQL);
				}
			}
			parseParameters(sqlMG.getDCSParameters(), rdfResource);
		}
	}

	/**
	 * Parse and populate related resourceInfo to table mapping
	 * 
	 * @param tableMaps
	 * @param mg
	 * @param tableResource
	 * @param tableResources
	 * @param parentDCSResources 
	 * @param dbType 
	 * @return
	 * @throws ModelException
	 */
	private static TableMapping parseResourceInfo(Map<String, BaseResourceGroup> brgMap, LinkedHashMap<String, TableMapping> tableMaps,
			Map<String,List<DCSResource>> tableDCSResourceMaps, MapGroup mg
			,Resource tableResource, List<Resource> tableResources, List<DCSResource> tempResources, List<Predicate> tempPredicates, DBType dbType, List<DCSResource> parentDCSResources)
			throws ModelException {
		// Links the table's resource infos to their base resource groups and returns the
		// TableMapping for tableResource, taken from the cache or built by parseTableMap. The
		// resource-info work is done even on a cache hit, so a second map group can still collect
		// base resource groups for its own tables. Returns null when the table resource, group,
		// base-group map or table cache is null.
		TableMapping tm = null;
		if (tableResource == null || mg == null || brgMap == null || tableMaps == null) {
			return tm;
		} else {
			String key = tableResource.getLocalName();
			tm = tableMaps.get(key);
			// Each dcs resource-info child describes one DCSResource: relative URL, base XPath,
			// optional SQL query, execution order and full-load flag, plus the base resource
			// groups that own it.
			List<Resource> rdfResources = RDFUtil.getChildResources(tableResource, DataCollectionService.DCS_RESOURCEINFO_PROP);
			List<DCSResource> tempDCSResources = new ArrayList<DCSResource>();
			if (rdfResources != null) {
				for (Resource rdfResource : rdfResources) {
					if (rdfResource == null) {
						continue;
					}
					DCSResource dcsResource = null;
					// The local name is the resource's identity: the shared tempResources list is
					// searched by it, so the same resource info reached from two tables yields one
					// DCSResource.
					String resourceURI = rdfResource.getLocalName();
					String relativeURL = RDFUtil.getPropertyValue(rdfResource, DataCollectionService.DCS_RELATIVEURL_PROP);
					String baseXPath = RDFUtil.getPropertyValue(rdfResource, DataCollectionService.DCS_BASEXPATH_PROP);
					Resource logicResource = RDFUtil.getPropertyResource(rdfResource, R2RML.RR_LOGICALTABLE_PROP);
					String statement = parseSQLQuery(logicResource, dbType);
					String strExecutionOrder = RDFUtil.getPropertyValue(rdfResource, DataCollectionService.DCS_EXECUTIONORDER_PROP);
					String strFullLoad = RDFUtil.getPropertyValue(rdfResource, DataCollectionService.DCS_FULLLOAD_PROP);

					List<BaseResourceGroup> containedBRGs = mg.getBaseResourceGroups();
					List<BaseResourceGroup> linkedBRGs = new ArrayList<BaseResourceGroup> ();
					
					List<Resource> brgRDFResources = RDFUtil.getChildResources(rdfResource, DataCollectionService.DCS_BASERESOURCEGROUP_PROP);
					// Base resource groups must be given as linked resources. When none are
					// linked, literal values of the same property, if any, are reported as not
					// found, otherwise the link is reported as empty; either way parsing stops
					// with a ModelException.
					if (brgRDFResources != null && brgRDFResources.size() != 0) {
						for (Resource brgRDFResource : brgRDFResources) {
							String brgKey = brgRDFResource.getLocalName();
							BaseResourceGroup brg = brgMap.get(brgKey);
							// The base resource group joins the map group only when this table is
							// one of the group's direct table maps, and only once.
							if (brg != null && !containedBRGs.contains(brg) && (tableResources.contains(tableResource))) {
								containedBRGs.add(brg);
							}
							if (!linkedBRGs.contains(brg)) {
								linkedBRGs.add(brg);
							}
						}
					}else{
						//exception handler to handle invalid resource. 
						List<String> linkBRGStrs = RDFUtil.getPropertyValueList(rdfResource, DataCollectionService.DCS_BASERESOURCEGROUP_PROP);
						ModelException me = null;
						if(linkBRGStrs != null && linkBRGStrs.size() != 0)
						{
							me = new ModelException("MAPPINGPARSER_ERROR_RESOURCE_BASERG_NOTFOUND",  new Object[]{linkBRGStrs, rdfResource});
						}else{
							me = new ModelException("MAPPINGPARSER_ERROR_RESOURCE_BASERG_EMPTY",  new Object[]{rdfResource});
						}
						throw me;
					}
					
					// For every owning base resource group the DCS resource is created once and
					// inserted into that group's ordered resource list if it is not already there.
					for(BaseResourceGroup linkedBRG: linkedBRGs){
						List<DCSResource> brgDCSResources = linkedBRG.getResources();
						dcsResource = ModelUtil.getResourceByLocalName(tempResources, resourceURI);
						if (dcsResource == null) {
							dcsResource = ModelUtil.createResource(resourceURI, relativeURL, baseXPath, statement, strExecutionOrder,
									strFullLoad);
							tempResources.add(dcsResource);
						}
						if (!brgDCSResources.contains(dcsResource)) {
							// When this table was reached from another table, the new resource
							// goes just before the earliest of the parent's resources in the list,
							// so it precedes the resources of the referring table. Example: list
							// [A, P1, B, P2] with parents [P2, P1] gives index 3, then 1, so R is
							// inserted at 1: [A, R, P1, B, P2]. With no parent in the list it is
							// appended.
							int index = -1;
							if(parentDCSResources != null && !parentDCSResources.contains(dcsResource))
							{
								for(DCSResource parentDCSResource: parentDCSResources)
								{
									int tempIndex = brgDCSResources.indexOf(parentDCSResource);
									if(tempIndex > -1 && (index == -1 || tempIndex <= index ))
									{
										index = tempIndex;
									}
								}
							}
							
							if(index > -1 )
							{
								brgDCSResources.add(index, dcsResource);
							}else{
								brgDCSResources.add(dcsResource);
							}
						}
					}
					// The resource is remembered for this table; parseTableMap later links a newly
					// built table to each of these resources.
					tempDCSResources.add(dcsResource);
				}
			}
			// A cached table is returned after the resource links above are made; only a new table
			// goes through parseTableMap, with its RDF type deciding which kind of TableMapping is
			// created.
			if (tm != null) {
				return tm;
			} else {
				String type = RDFUtil.getPropertyValue(tableResource, Common.RDF_TYPE_PROP);
				tm = parseTableMap(brgMap, tableMaps,tableDCSResourceMaps, mg, tempResources, tempDCSResources, tableResource, tableResources, tempPredicates, dbType,
						type);
			}
			return tm;
		}
	}

	/**
	 * Picks the SQL text for a logical-table resource: the default from its R2RML SQL query node,
	 * replaced by the Oracle, SQL Server or Derby (embedded or client) variant when that one is
	 * present and not blank. A null logical table yields null; dbType must not be null, since its
	 * ordinal is compared.
	 */
	private static String parseSQLQuery(Resource logicResource, DBType dbType) {
		String result = null;
		if (logicResource == null) {
			return result;
		}
		Resource sqlResource = RDFUtil.getPropertyResource(logicResource, R2RML.RR_SQLQUERY_PROP);
		if (sqlResource != null) {
			result = RDFUtil.getPropertyValue(sqlResource, DataCollectionService.DCS_DBTRANSFORM_DEFAULT_PROP);
		}
		String tempStatement = null;
		if (DBType.ORACLE.ordinal() == dbType.ordinal()) {
			tempStatement = RDFUtil.getPropertyValue(sqlResource, DataCollectionService.DCS_DBTRANSFORM_ORACLE_PROP);
		} else if (DBType.SQLSERVER.ordinal() == dbType.ordinal()) {
			tempStatement = RDFUtil.getPropertyValue(sqlResource, DataCollectionService.DCS_DBTRANSFORM_SQLSERVER_PROP);
		} else if (DBType.DERBY.ordinal() == dbType.ordinal() || DBType.DERBYCLIENT.ordinal() == dbType.ordinal())
		{
			tempStatement = RDFUtil.getPropertyValue(sqlResource, DataCollectionService.DCS_DBTRANSFORM_DERBY_PROP);
		}

		if (tempStatement != null && tempStatement.trim().length() > 0) {
			result = tempStatement;
		}
		// For SQL Server a statement starting with WITH, ignoring case and leading spaces, gets a
		// leading " ; ", because T-SQL needs the statement before a common table expression to be
		// terminated. Example: "with t as (...) select ..." becomes " ; with t as (...) select
		// ...".
		if(DBType.SQLSERVER.ordinal() == dbType.ordinal() && result != null && result.trim().toLowerCase().startsWith("with"))
		{
			result = new StringBuilder(" ; ").append(result).toString();
		}
		return result;
	}

	/**
	 * Parse RDF model to table mapping with basic information(tableName,
	 * columnMappings, predicates)
	 * 
	 * @param mg
	 * 
	 * @param tableResource
	 * @param tableResources
	 * @return
	 * @throws ModelException
	 */
	private static TableMapping parseTableMap(Map<String, BaseResourceGroup> brgMap, LinkedHashMap<String, TableMapping> tableMaps,
			Map<String,List<DCSResource>> tableDCSResourceMaps, MapGroup mg, List<DCSResource> tempResources, List<DCSResource> dcsResources,
			Resource tableResource, List<Resource> tableResources, List<Predicate> tempPredicates, DBType dbType, String type)
			throws ModelException {
		// Creates the TableMapping for one R2RML triples map: schema and table names from the dcs
		// table info under the logical table, surrogate key, delivery keys, delivery type and lock
		// flag, then the dimension dependency or fact partition, the subject column and every
		// predicate-object column. It then analyses transformations, stores the table in tableMaps
		// and ties it to the DCS resources found for it. Returns null only for a null table
		// resource.
		TableMapping tm = null;
		if (tableResource == null) {
			return tm;
		} else {
			String tmMapURI = tableResource.getLocalName();
			Resource logicTable = RDFUtil.getPropertyResource(tableResource, R2RML.RR_LOGICALTABLE_PROP);
			Resource tableInforR = RDFUtil.getPropertyResource(logicTable, DataCollectionService.DCS_TABLEINFO_PROP);
			String schemaName = RDFUtil.getPropertyValue(tableInforR,
					DataCollectionService.DCS_SCHEMANAME_PROP);
			String tableName = RDFUtil.getPropertyValue(tableInforR, DataCollectionService.DCS_TABLENAME_PROP);
			// A missing schema or table name stops the parse; the message carries the
			// logical-table value, or the table-info value when a logical table node exists.
			if (schemaName == null || schemaName.length() == 0) {
				String logResource = null;
				if (logicTable == null) {
					logResource = RDFUtil.getPropertyValue(tableResource, R2RML.RR_LOGICALTABLE_PROP);
				} else {
					logResource = RDFUtil.getPropertyValue(logicTable, DataCollectionService.DCS_TABLEINFO_PROP);
				}
				throw new ModelException("MAPPINGPARSER_ERROR_TABLE_SCHEMA_EMPTY", new Object[] { logResource });
			}
			if (tableName == null || tableName.length() == 0) {
				String logResource = null;
				if (logicTable == null) {
					logResource = RDFUtil.getPropertyValue(tableResource, R2RML.RR_LOGICALTABLE_PROP);
				} else {
					logResource = RDFUtil.getPropertyValue(logicTable, DataCollectionService.DCS_TABLEINFO_PROP);
				}
				throw new ModelException("MAPPINGPARSER_ERROR_TABLE_NAME_EMPTY", new Object[] { logResource });
			}

			// The surrogate key is optional: the dcs column value of the surrogate-key node,
			// otherwise null.
			Resource surrogateResource = RDFUtil.getPropertyResource(tableInforR,
					DataCollectionService.DCS_SURROGATEKEY_PROP);
			String surrogateKey = null;
			if (surrogateResource != null) {
				surrogateKey = RDFUtil.getPropertyValue(surrogateResource, DataCollectionService.DCS_COLUMN_PROP);
			}

			// The schema name is normalised through StringUtil.getDBSchema before the table
			// mapping is created with it.
			schemaName = StringUtil.getDBSchema(schemaName);
			tm = ModelUtil.createTableMapping(tableName, schemaName, type, surrogateKey, tmMapURI);
			Resource deliveryKeyR = RDFUtil.getPropertyResource(logicTable,
					DataCollectionService.DCS_DELIVERYKEY_PROP);
			// Delivery keys are the R2RML column values under the delivery-key node; columns whose
			// names appear here are flagged as delivery keys when they are created below.
			List<String> deliveryKeys = RDFUtil.getPropertyValueList(deliveryKeyR, R2RML.RR_COLUMN_PROP);

			String deliveryTypeStr = RDFUtil.getPropertyValue(logicTable,
					DataCollectionService.DCS_DELIVERY_TYPE_PROP);
			DeliveryType deliveryType = RDFUtil.getTableDeliveryTypeFromString(deliveryTypeStr);
			tm.setDeliveryType(deliveryType);
			
			String needLockStr = RDFUtil.getPropertyValue(logicTable,
					DataCollectionService.DCS_NEEDLOCK_PROP);
			// needLock is set only for the literal TRUE in any letter case; any other value, or
			// none, leaves whatever createTableMapping set.
			if(needLockStr != null && "TRUE".equalsIgnoreCase(needLockStr))
			{
				tm.setNeedLock(true);
			}
			
			// A dimension table may name a dimension it depends on, and a fact table a partition
			// fact table. The target comes from tableMaps or is parsed now with this table's
			// resources as parents; a reference to itself resolves to this same object. The link
			// is set only when the target has the matching subtype.
			if (tm instanceof DimensionTableMapping) {
				Resource dependedTableResource = RDFUtil.getPropertyResource(logicTable, DataCollectionService.DCS_DEPENDENCY_PROP);
				if (dependedTableResource != null) {
					String dependedKey = dependedTableResource.getLocalName();
					TableMapping dependedTable = tableMaps.get(dependedKey);
					if (dependedTable == null && dependedKey != null) {
						// Avoid endless loop when reference self-reference Map.
						if(!dependedKey.equals(tm.getMapURI()))
						{
							dependedTable = parseResourceInfo(brgMap, tableMaps,
									tableDCSResourceMaps,mg, dependedTableResource,
									tableResources, tempResources, tempPredicates,
									dbType, dcsResources);
						}else
						{
							dependedTable = tm;
						}
					}
					if (dependedTable != null && dependedTable instanceof DimensionTableMapping) {
						((DimensionTableMapping) tm).setDependedTableMapping((DimensionTableMapping) dependedTable);
					}
				}
			} else if (tm instanceof FactTableMapping) {
				Resource partitionTableResource = RDFUtil.getPropertyResource(logicTable, DataCollectionService.DCS_PARTITIONTABLE_PROP);
				if (partitionTableResource != null) {
					String partitionKey = partitionTableResource.getLocalName();
					TableMapping partitionTable = tableMaps.get(partitionKey);
					if (partitionTable == null && partitionKey != null) {
						if(!partitionKey.equals(tm.getMapURI()))
						{
							partitionTable = parseResourceInfo(brgMap, tableMaps, tableDCSResourceMaps,
									mg, partitionTableResource,
									tableResources, tempResources,tempPredicates,dbType, dcsResources);
						}else
						{
							partitionTable = tm;
						}
					}
					if (partitionTable != null && partitionTable instanceof FactTableMapping) {
						((FactTableMapping) tm).setPartitionTableMapping((FactTableMapping) partitionTable);
					}
				}
			}
			// Process SubjectMap
			Resource subjetResource = RDFUtil.getPropertyResource(tableResource, R2RML.RR_SUBJECTMAP_PROP);
			// The subject map is parsed first with both addReferredFilter and isSubject true: its
			// column takes its predicate from the R2RML class property and inherits the filters of
			// a referred table.
			parseSubjectAndPredicateObjectMap(brgMap, tableMaps,tableDCSResourceMaps, mg, tableResources, tempResources, tempPredicates, tm,
					deliveryKeys, subjetResource, dbType, true, true, dcsResources);
			// Process PredicateObjectMap
			List<Resource> predicateResources = RDFUtil.getChildResources(tableResource, R2RML.RR_PREDICATEOBJECTMAP_PROP);
			// Predicate-object maps follow in the order returned, each read through its object map
			// and without inheriting referred-table filters.
			if (predicateResources != null) {
				for (Resource predicateResource : predicateResources) {
					parseSubjectAndPredicateObjectMap(brgMap, tableMaps, tableDCSResourceMaps, mg, tableResources, tempResources, tempPredicates, tm,
							deliveryKeys, predicateResource, dbType, false, false, dcsResources);
				}
			}
			
			// Transformations are analysed only once all columns exist, because a DB
			// transformation may refer by ?name to a predicate of any column of the table.
			analyzeTransform(tm);
			// The table becomes visible in the cache only here, after its own columns and the
			// tables they refer to have been parsed.
			tableMaps.put(tmMapURI, tm);

			// Each DCS resource of this table gets the table appended to its table mappings, and
			// the table key records each resource once, for parseMapGroup to copy into the map
			// group.
			if (dcsResources != null) {
				List<DCSResource> tempDcsResources = tableDCSResourceMaps.get(tmMapURI);
				if(tempDcsResources == null){
					tempDcsResources = new ArrayList<DCSResource>();
					tableDCSResourceMaps.put(tmMapURI, tempDcsResources);
				}
				
				for (DCSResource dcsResource : dcsResources) {
					dcsResource.getTableMappings().add(tm);
					if(!tempDcsResources.contains(dcsResource)){
						tempDcsResources.add(dcsResource);
					}
					
				}
				return tm;
			} else {
				return tm;
			}
		}
	}

	/**
	 * Walks every column once: a DB transformation has its ?name references turned into
	 * placeholders, a LOCAL one is parsed into function name and referred objects. Lookup columns
	 * also have each lookup key's transformation passed to the local analysis; a statement
	 * matching no known local function is left unchanged. A null table or an empty column list
	 * does nothing.
	 */
	private static void analyzeTransform(TableMapping tm) throws ModelException {
		if(tm == null)
		{
			return;
		}
		List<ColumnMapping> columns = tm.getColumnMappings();
		if(columns != null && columns.size() > 0){
			for(ColumnMapping column: columns)
			{
				Transformation transform = column.getTransformation();
				if(transform != null)
				{
					if(TransformType.DB.equals(transform.getType()))
					{
						replaceWithQuotes(transform,columns);
					}else if(TransformType.LOCAL.equals(transform.getType()))
					{
						analyzeLocalTransform(transform, column);
					}
				}
				if(column instanceof LookupColumnMapping) {
					List<LookupKey> lookupKeys = ((LookupColumnMapping)column).getLookupKeys();
					// Lookup keys of one column can share a single Transformation object, because
					// parseTransform gives the column-level transformation to all of them, so the
					// same object may reach the analysis more than once.
					for(LookupKey lookupKey: lookupKeys) {
						Transformation lookupTransform = lookupKey.getTransformation();
						if(lookupTransform != null) {
							analyzeLocalTransform(lookupTransform, column);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Analyze and tokenize to produce statement template and preserve referred objects in list.
	 * e.g. getsourceid(?p01), statement will be modified to "getsourceid" and "?p01" will be predicate object.
	 * @param transform 
	 * @throws ModelException 
	 */
	private static void analyzeLocalTransform(Transformation transform, ColumnMapping column) throws ModelException {
		// Dispatches on the lowercased start of the statement to the parser for that local
		// function; each parser reduces the statement to the function name and adds the arguments,
		// in order, to the transformation's referred objects. Statements starting with MD5 (tested
		// case-sensitively), statements with no known prefix, and a null transform are left as
		// they are.
		if(transform == null)
		{
			return;
		}
		String statement = transform.getStatement();
		// None of the listed prefixes is a prefix of another, so the order of these tests does not
		// change which parser runs.
		if (statement != null && statement.startsWith("MD5")) {
			return;
		} else if (statement != null && statement.toLowerCase(Locale.ENGLISH).startsWith("getsourceid")) {
			parseGetSourceID(transform, column);
		} else if (statement != null && statement.toLowerCase(Locale.ENGLISH).startsWith("getdateid")) {
			parseGetDateID(transform, column);
		} else if (statement != null && statement.toLowerCase(Locale.ENGLISH).startsWith("concat")) {
			parseConcat(transform, column);
		} else if (statement != null && statement.toLowerCase(Locale.ENGLISH).startsWith("case")) {
			parseCase(transform, column);
		} else if (statement != null && statement.toLowerCase(Locale.ENGLISH).startsWith("getparameter")) {
			// getparameter and getdcslastmodifiedtime take no column, so they are the ones that
			// still work for DCS parameters, where the column is null.
			parseParameter(transform);
		} else if (statement != null && statement.toLowerCase(Locale.ENGLISH).startsWith("truncate")) {
			parseTruncate(transform, column);
		} else if (statement != null && statement.toLowerCase(Locale.ENGLISH).startsWith("subfromlastchar")) {
			parseSubFromLastChar(transform, column);
		} else if (statement != null && statement.toLowerCase(Locale.ENGLISH).startsWith("extractfromcqkeys")) {
			parseExtractFromCQKeys(transform, column);
		} else if (statement != null && statement.toLowerCase(Locale.ENGLISH).startsWith("getdcslastmodifiedtime")) {
			parseGetDCSLastModifiedSince(transform);
		} else if (statement != null && statement.toLowerCase(Locale.ENGLISH).startsWith("countstr")) {
			parseCountStr(transform, column);
		} else if (statement != null && statement.toLowerCase(Locale.ENGLISH).startsWith("artifactdeletedifnull")) {
			parseArtifactDeletedIfNull(transform, column);
		} else if (statement != null && statement.toLowerCase(Locale.ENGLISH).startsWith("unassignedifnull")) {
			parseUnassignedIfNull(transform, column);
		} else if (statement != null && statement.toLowerCase(Locale.ENGLISH).startsWith("parseboolean")) {
			parseParseBoolean(transform, column);
		} else if (statement != null && statement.toLowerCase(Locale.ENGLISH).startsWith("stategroupid")) {
			parseStateGroupID(transform, column);
		} else if (statement != null && statement.toLowerCase(Locale.ENGLISH).startsWith("stategroupname")) {
			parseStateGroupName(transform, column);
		} else if (statement != null && statement.toLowerCase(Locale.ENGLISH).startsWith("oslctypeid")) {
			parseOslcTypeId(transform, column);
		} else if (statement != null && statement.toLowerCase(Locale.ENGLISH).startsWith("artifactdeletedifpurged")) {
			parseArtifactDeletedIfPurged(transform, column);
		} else if (statement != null && statement.toLowerCase(Locale.ENGLISH).startsWith("enumorvalue")) {
			parseEnumOrValue(transform, column);
		}
	}

	/**
	 * Handles getdateid(?name): the single argument must be ? followed by a name without spaces,
	 * quotes, commas or parentheses. Example: getdateid(?created) resolves the column predicate
	 * whose DCS name is created, adds it to the referred objects and leaves the statement as
	 * getdateid.
	 */
	private static void parseGetDateID(Transformation transform, ColumnMapping column) {
		if(column == null || transform == null)
		{
			return;
		}
		String statement = transform.getStatement();
		if(statement == null) {
			return;
		}
		String funName = null;
		Matcher columnMatch = StringUtil.getMatcher(statement, "^(getdateid)\\(\\?([^()?,;\\s'\"]+)\\)");
		// The pattern is anchored at the start, so at most one match is found; a name that
		// resolves to no predicate adds nothing, but the statement is still cut to the function
		// name.
		while(columnMatch.find()) {
			funName = columnMatch.group(1);
			String key = columnMatch.group(2);
			Predicate predicate = null;
			if(key != null) {
				key = key.trim();
				predicate = ModelUtil.getPredicateByDCSName(column, key);
			} 
			if(predicate != null) {
				transform.getReferObjs().add(predicate);
			}
		}
		if(funName != null && funName.length() > 0 ) {
			transform.setStatement(funName);
		}
	}

	/**
	 * Handles countstr with two or more comma-separated arguments; fewer raise a ModelException.
	 * An argument containing ? is a predicate named by the text after its first character; any
	 * other argument contributes the text inside its quotes. Example: countstr(?tags, ';') gives
	 * [predicate tags, ";"] and statement countstr.
	 */
	private static void parseCountStr(Transformation transform, ColumnMapping column) throws ModelException {
		if(column == null || transform == null)
		{
			return;
		}
		String statement = transform.getStatement();
		if(statement == null) {
			return;
		}
		String funName = null;
		// The lazy group stops at the first closing parenthesis and arguments are then split on
		// every comma, so quoted arguments cannot contain a comma or a parenthesis.
		Matcher columnMatch = StringUtil.getMatcher(statement, "(countstr)\\((.+?)\\)");
		String keyStr = null;
		while(columnMatch.find()) {
			funName = columnMatch.group(1);
			keyStr = columnMatch.group(2);
		}
		if(keyStr != null) {
			String[] keys = keyStr.split(",");
			if(keys == null || keys.length <= 1) {
				//At least two parameters should be existed.
				throw new ModelException("MAPPINGPARSER_ERROR_SUBFROMCHAR_PARAMETERS");
			}else {
				for(int i=0;i<keys.length;i++) {
					String key = keys[i];
					if(key != null) {
						key = key.trim();
						int index = key.indexOf("?");
						if(index <= -1) {
							//parameters
							Matcher keyMatch = StringUtil.getMatcher(key, "\\s*(\\?([^()?,;\\s'=/\\\"]+)|['|\"]([^'\"]*+)['|\"]|(subtochar)\\((.+?)\\))\\s*(,|$)");
							// Only a quoted literal sets value, so an argument without quotes adds
							// null at its position.
							String value = null;
							while(keyMatch.find()) {
								value = keyMatch.group(3);
							}
							transform.getReferObjs().add(value);
						}else {
							//predicate
							key = key.substring(1);
							Predicate predicate = ModelUtil.getPredicateByDCSName(column, key);
							transform.getReferObjs().add(predicate);
						}
					}
				}
			}
		}
		if(funName != null && funName.length() > 0 ) {
			transform.setStatement(funName);
		}
	}
	
	
	/**
	 * getDCSLastModifiedTime("LastModifiedTime","2012-04-26")
	 * @param transform
	 * @throws ModelException 
	 */
	private static void parseGetDCSLastModifiedSince(Transformation transform) throws ModelException {
		// Handles getdcslastmodifiedtime with one or more quoted arguments, each trimmed and added
		// in order as a string. Example: getdcslastmodifiedtime("a", "b") gives ["a", "b"]. An
		// argument list with no non-empty quoted value raises a ModelException; when the pattern
		// does not match at all the statement is left as it is.
		if(transform == null)
		{
			return;
		}
		String statement = transform.getStatement();
		if(statement == null) {
			return;
		}
		String funName = null;
		Matcher stmtMatch = StringUtil.getMatcher(statement, "^(getdcslastmodifiedtime)\\((.+?)\\)");
		String keyStr = null;
		while(stmtMatch.find()) {
			funName = stmtMatch.group(1);
			keyStr = stmtMatch.group(2);
		}
		if(keyStr != null){
			Matcher paraMatch = StringUtil.getMatcher(keyStr, "\\s*['|\"]([^'\"]*+)['|\"]\\s*(,|$)");
			// invalid stays true until one non-empty quoted value is seen; empty quotes are
			// skipped instead of being added.
			boolean invalid = true;
			String paraStr = null;
			while(paraMatch.find()){
				paraStr = paraMatch.group(1);
				if(paraStr == null || paraStr.length() == 0 ){
					continue;
				}
				invalid = false;
				transform.getReferObjs().add(paraStr.trim());
			}
			if(invalid){
				throw new ModelException("MAPPINGPARSER_ERROR_GETDCSLASTMODIFIEDTIME");
			}
		}
		if(funName != null && funName.length() > 0 ) {
			transform.setStatement(funName);
		}
	}
	
	/**
	 * extractFromCQKeys(?5)
	 * 
	 * @param transform
	 */
	private static void parseExtractFromCQKeys(Transformation transform, ColumnMapping column) {
		// Handles extractfromcqkeys(?name) like the other single-predicate functions: the one
		// predicate found by DCS name becomes the only referred object and the statement is cut to
		// the function name.
		if(column == null || transform == null) {
			return;
		}
		String statement = transform.getStatement();
		if(statement == null) {
			return;
		}
		String funName = null;
		Matcher columnMatch = StringUtil.getMatcher(statement, "^(extractfromcqkeys)\\(\\?([^()?,;\\s'\"]+)\\)");
		while(columnMatch.find()) {
			funName = columnMatch.group(1);
			String key = columnMatch.group(2);
			Predicate predicate = null;
			if(key != null) {
				key = key.trim();
				predicate = ModelUtil.getPredicateByDCSName(column, key);
			} 
			if(predicate != null) {
				transform.getReferObjs().add(predicate);
			}
		}
		if(funName != null && funName.length() > 0 ) {
			transform.setStatement(funName);
		}
	}

	/**
	 * subFromLastChar("/", ?cpid, 1 )
	 */
	private static void parseSubFromLastChar(Transformation transform, ColumnMapping column) throws ModelException {
		// Handles subfromlastchar with exactly three comma-separated arguments, otherwise a
		// ModelException. Predicates (arguments with ?) and quoted literals are added in order,
		// and the last argument, when not a predicate, is stored as an Integer. Example:
		// subfromlastchar('/', ?cpid, '1') gives ["/", predicate cpid, 1].
		if(column == null || transform == null)
		{
			return;
		}
		String statement = transform.getStatement();
		if(statement == null) {
			return;
		}
		String funName = null;
		Matcher columnMatch = StringUtil.getMatcher(statement, "(subfromlastchar)\\((.+?)\\)");
		String keyStr = null;
		while(columnMatch.find()) {
			funName = columnMatch.group(1);
			keyStr = columnMatch.group(2);
		}
		if(keyStr != null) {
			String[] keys = keyStr.split(",");
			if(keys == null || keys.length != 3) {
				throw new ModelException("MAPPINGPARSER_ERROR_SUBFROMCHAR_PARAMETERS");
			}else {
				for(int i=0;i<keys.length;i++) {
					String key = keys[i];
					if(key != null) {
						key = key.trim();
						int index = key.indexOf("?");
						if(index <= -1) {
							//parameters
							Matcher keyMatch = StringUtil.getMatcher(key, "\\s*(\\?([^()?,;\\s'=/\\\"]+)|['|\"]([^'\"]*+)['|\"]|(subtochar)\\((.+?)\\))\\s*(,|$)");
							String value = null;
							while(keyMatch.find()) {
								value = keyMatch.group(3);
							}
							// The last literal is taken from between quotes and converted with
							// Integer.valueOf; a missing or empty value raises
							// MAPPINGPARSER_ERROR_SUBFROMCHAR_LASTPARAMETER.
							if(i == keys.length-1) {
								if(value != null && value.length() != 0) {
									Integer valueInt = Integer.valueOf(value);
									transform.getReferObjs().add(valueInt);
								}else{
									throw new ModelException("MAPPINGPARSER_ERROR_SUBFROMCHAR_LASTPARAMETER");
								}
							}else{
								transform.getReferObjs().add(value);
							}
						}else {
							//predicate
							key = key.substring(1);
							Predicate predicate = ModelUtil.getPredicateByDCSName(column, key);
							transform.getReferObjs().add(predicate);
						}
					}
				}
			}
		}
		if(funName != null && funName.length() > 0 ) {
			transform.setStatement(funName);
		}
	}
	
	/**
	 * Handles subtochar, reached as an argument of concat: exactly three arguments, the second of
	 * which, when not a predicate, is a quoted integer stored as an Integer. Example:
	 * subtochar(?url, '3', '/') gives [predicate url, 3, "/"].
	 */
	private static void parseSubToChar(Transformation transform, ColumnMapping column) throws ModelException {
		if(column == null || transform == null)
		{
			return;
		}
		String statement = transform.getStatement();
		if(statement == null) {
			return;
		}
		String funName = null;
		Matcher columnMatch = StringUtil.getMatcher(statement, "(subtochar)\\((.+?)\\)");
		String keyStr = null;
		while(columnMatch.find()) {
			funName = columnMatch.group(1);
			keyStr = columnMatch.group(2);
		}
		if(keyStr != null) {
			String[] keys = keyStr.split(",");
			if(keys == null || keys.length != 3) {
				throw new ModelException("MAPPINGPARSER_ERROR_SUBFROMCHAR_PARAMETERS");
			}else {
				for(int i=0;i<keys.length;i++) {
					String key = keys[i];
					if(key != null) {
						key = key.trim();
						int index = key.indexOf("?");
						if(index <= -1) {
							//parameters
							Matcher keyMatch = StringUtil.getMatcher(key, "\\s*(\\?([^()?,;\\s'=/\\\"]+)|['|\"]([^'\"]*+)['|\"]|(subtochar)\\((.+?)\\))\\s*(,|$)");
							String value = null;
							while(keyMatch.find()) {
								value = keyMatch.group(3);
							}
							// Position 1 is the numeric argument here, unlike subfromlastchar,
							// where the numeric argument is the last one.
							if(i == 1) {
								if(value != null && value.length() != 0) {
									Integer valueInt = Integer.valueOf(value);
									transform.getReferObjs().add(valueInt);
								}else{
									throw new ModelException("MAPPINGPARSER_ERROR_SUBFROMCHAR_LASTPARAMETER");
								}
							}else{
								transform.getReferObjs().add(value);
							}
						}else {
							//predicate
							key = key.substring(1);
							Predicate predicate = ModelUtil.getPredicateByDCSName(column, key);
							transform.getReferObjs().add(predicate);
						}
					}
				}
			}
		}
		if(funName != null && funName.length() > 0 ) {
			transform.setStatement(funName);
		}
	}

	/**
	 * truncate(?risk, 1)
	 * @param transform
	 */
	private static void parseTruncate(Transformation transform, ColumnMapping column) {
		// Handles truncate with an argument list without parentheses: an argument with ? becomes a
		// predicate, any other contributes its leading, optionally negative integer as a string.
		// Example: truncate(?risk, 1) gives [predicate risk, "1"]; 007 gives "0", and abc, with no
		// leading integer, adds null.
		if(column == null || transform == null)
		{
			return;
		}
		String statement = transform.getStatement();
		if(statement == null) {
			return;
		}
		String funName = null;
		Matcher columnMatch = StringUtil.getMatcher(statement, "(truncate)\\(([^()]++)\\)");
		String keyStr = null;
		while(columnMatch.find()) {
			funName = columnMatch.group(1);
			keyStr = columnMatch.group(2);
		}
		if(keyStr != null) {
			String[] keys = keyStr.split(",");
			if(keys != null && keys.length > 0) {
				for(String key: keys) {
					if(key != null) {
						key = key.trim();
						int index = key.indexOf("?");
						if(index <= -1) {
							//parameters
							Matcher keyMatch = StringUtil.getMatcher(key, "^(-?(0|[1-9]\\d*+))");
							String value = null;
							while(keyMatch.find()) {
								value = keyMatch.group(1);
							}
							transform.getReferObjs().add(value);
						}else {
							//predicate
							key = key.substring(1);
							Predicate predicate = ModelUtil.getPredicateByDCSName(column, key);
							transform.getReferObjs().add(predicate);
						}
					}
				}
			}
		}
		if(funName != null && funName.length() > 0 ) {
			transform.setStatement(funName);
		}
	}

	/**
	 * getparameter({$parameter})
	 * {$parameter} should not be predicate
	 * @param transform
	 */
	private static void parseParameter(Transformation transform) {
		// Handles getparameter({$name}): the name between {$ and } is kept as a plain string and
		// not resolved to a predicate. Example: getparameter({$project}) gives ["project"] and
		// statement getparameter; names may not contain spaces, quotes, commas, braces, $, = or /.
		if(transform == null)
		{
			return;
		}
		String statement = transform.getStatement();
		if(statement == null) {
			return;
		}
		String funName = null;
		Matcher columnMatch = StringUtil.getMatcher(statement, "(getparameter)\\(\\{\\$([^()${},;\\s'=/\\\"]+)\\}\\)");
		String keyStr = null;
		while(columnMatch.find()) {
			funName = columnMatch.group(1);
			keyStr = columnMatch.group(2);
		}
		if(keyStr != null) {
			//parameter name
			transform.getReferObjs().add(keyStr);
		}
		if(funName != null && funName.length() > 0 ) {
			transform.setStatement(funName);
		}
	}

	/**
	 * case(?preferred_person,?preferred_group, subfromlastchar(?owned_by, ?owned_by, 1) ) begin "creator": "person"; default:"group"; end
	 * @param transform
	 * @throws ModelException 
	 */
	@SuppressWarnings("unchecked")
	private static void parseCase(Transformation transform, ColumnMapping column) throws ModelException {
		// Handles case(keys) begin label: value; ... default: value; end. The referred objects
		// become, in order, one entry per key (a predicate or a parsed subfromlastchar
		// transformation), then a map from label to value, then the default value, which is null
		// when no default is given. Example: case(?a, ?b) begin "x": "p"; default: "q"; end gives
		// [predicate a, predicate b, {x=p}, "q"].
		if(column == null || transform == null)
		{
			return;
		}
		String statement = transform.getStatement();
		if(statement == null) {
			return;
		}
		// The key list is greedy up to the last ) before begin, so nested calls with their own
		// parentheses stay inside it; without a begin ... end part, or with an empty one, the
		// statement is left as written and nothing is added.
		Matcher columnMatch = StringUtil.getMatcher(statement, "^(case)\\s*\\((.+)\\)\\s*begin(.+?)end\\s*$");
		String funName = null;
		String keyStr = null;
		String valueStr = null;
		while(columnMatch.find()) {
			funName = columnMatch.group(1);
			keyStr = columnMatch.group(2);
			valueStr = columnMatch.group(3);
		}
		if(keyStr == null || keyStr.length() == 0 || valueStr == null || valueStr.length() == 0 ) {
			return;
		}
		if(funName != null && funName.length() > 0 ) {
			transform.setStatement(funName);
		}
		
		//Parse keys that can be predicate or subFromLastChar Function
		Matcher keyMatch = StringUtil.getMatcher(keyStr, "\\s*(\\?([^()?,;\\s'=/\\\"]+)|(subfromlastchar)\\((.+?)\\))\\s*");
		// Keys are matched one after another; a ? name that resolves to no predicate is skipped,
		// so later keys move up one place in the list.
		Object keyValue =null;
		while(keyMatch.find()) {
			keyValue = null;
			String key = keyMatch.group(1);
			if(key != null) {
				key = key.trim();
				if(key.toLowerCase(Locale.ENGLISH).startsWith("?")) {
					key = keyMatch.group(2);
					keyValue = ModelUtil.getPredicateByDCSName(column, key);
				}else if(key.toLowerCase(Locale.ENGLISH).startsWith("subfromlastchar")){
					keyValue = ModelUtil.createTransformation(TransformType.LOCAL, key);
					parseSubFromLastChar((Transformation)keyValue,column);
				}
				if(keyValue != null) {
					transform.getReferObjs().add(keyValue);
				}
			}
		}

		// Labels must be quoted, or be the word default; values are a ?predicate, a quoted
		// literal, or a concat or subfromlastchar call whose own arguments contain no parentheses.
		// Each entry must end with a semicolon to be matched.
		Matcher valueMatch = StringUtil.getMatcher(valueStr, "\\s*(['|\"]([^'\"]++)['|\"]|default)\\s*:\\s*(\\?[^()?,;\\s'=/\\\"]++|['|\"]([^'\"]*+)['|\"]|(concat|subfromlastchar)\\(([^()]++)\\))\\s*;");
		Map<String,Object> values = new HashMap<String,Object>();
		// The map is added before it is filled, so it sits right after the keys in the referred
		// objects whatever entries follow.
		transform.getReferObjs().add(values);
		Object defaultValue = null;
		while(valueMatch.find()) {
			String key = valueMatch.group(1);
			Object value=null;
			String valuePart=null;
			boolean isDefault = false;
			if(key != null && key.equalsIgnoreCase("DEFAULT")) {
				isDefault = true;
			}else{
				key = valueMatch.group(2);
			}
			valuePart = valueMatch.group(3);
			if(valuePart != null && valuePart.toLowerCase(Locale.ENGLISH).startsWith("concat")) {
				value = ModelUtil.createTransformation(TransformType.LOCAL, valuePart);
				parseConcat((Transformation)value,column);
			}else if(valuePart != null && valuePart.toLowerCase(Locale.ENGLISH).startsWith("subfromlastchar")){
				value = ModelUtil.createTransformation(TransformType.LOCAL, valuePart);
				parseSubFromLastChar((Transformation)value, column);
			}else if(valuePart != null && valuePart.toLowerCase(Locale.ENGLISH).startsWith("?")) {
				// predicate name follows the leading '?'
				String pre = valuePart.substring(1);
				value = ModelUtil.getPredicateByDCSName(column, pre);
			}else{
				if(valuePart != null){
					value = valueMatch.group(4);
				}
			}
			// A later entry with the same label replaces an earlier one in the map, and a second
			// default likewise replaces the first.
			if(key != null && !isDefault) {
				values.put(key, value);
			}
			if(isDefault) {
				defaultValue = value;
			}
		}
		// The default is appended even when null, so the map is second to last and the default
		// last.
		transform.getReferObjs().add(defaultValue);
	}

	/**
	 * Parse concat arguments, which can be predicates, quoted strings or subtochar functions.
	 * @param transform
	 * @throws ModelException 
	 */ 
	@SuppressWarnings("unchecked")
	private static void parseConcat(Transformation transform, ColumnMapping column) throws ModelException {
		// Handles concat with arguments that are ?predicates, quoted literals or subtochar calls,
		// each added in order; predicates that do not resolve are skipped. Example: concat(?id,
		// '-', ?name) gives [predicate id, "-", predicate name]; a subtochar argument becomes its
		// own parsed Transformation in its place.
		if(column == null || transform == null)
		{
			return;
		}
		String statement = transform.getStatement();
		if(statement == null) {
			return;
		}
		String funName = null;
		// The greedy group runs to the last closing parenthesis, so a nested subtochar(...) stays
		// inside the argument list.
		Matcher columnMatch = StringUtil.getMatcher(statement, "^(concat)\\((.+)\\)");
		String keyStr = null;
		while(columnMatch.find()) {
			funName = columnMatch.group(1);
			keyStr = columnMatch.group(2);
		}
		if(keyStr != null) {
			// Each argument must be followed by a comma or the end of the list; the lazy subtochar
			// alternative stops at its first ), so its own arguments cannot contain parentheses.
			Matcher valueMatch = StringUtil.getMatcher(keyStr, "\\s*(\\?([^()?,;\\s'=/\\\"]+)|['|\"]([^'\"]*+)['|\"]|(subtochar)\\((.+?)\\))\\s*(,|$)");
			while(valueMatch.find()) {
				Object value = null;
				String key = valueMatch.group(1);
				if(key != null) {
					key = key.trim();
					if(key.toLowerCase(Locale.ENGLISH).startsWith("?")) {
						key = valueMatch.group(2);
						value = ModelUtil.getPredicateByDCSName(column, key);
					}else if(key.toLowerCase(Locale.ENGLISH).startsWith("subtochar")){
						value = ModelUtil.createTransformation(TransformType.LOCAL, key);
						parseSubToChar((Transformation)value,column);
					}else{
						value = valueMatch.group(3);
					}
					if(value != null) {
						transform.getReferObjs().add(value);
					}
				}
			}
		}
		if(funName != null && funName.length() > 0 ) {
			transform.setStatement(funName);
		}
	}

	/**
	 * @param transform
	 * @param column
	 */
	private static void parseGetSourceID(Transformation transform, ColumnMapping column) {
		// Handles getsourceid(?name): one argument, resolved by DCS name against the column's own
		// predicates; a name the column does not have adds nothing.
		if(column == null || transform == null)
		{
			return;
		}
		String statement = transform.getStatement();
		if(statement == null) {
			return;
		}
		String funName = null;
		// A space before the closing parenthesis or a second argument makes the anchored pattern
		// fail, which leaves the statement unchanged and adds nothing.
		Matcher columnMatch = StringUtil.getMatcher(statement, "^(getsourceid)\\(\\?([^()?,;\\s'\"]+)\\)");
		while(columnMatch.find()) {
			funName = columnMatch.group(1);
			String key = columnMatch.group(2);
			Predicate predicate = null;
			if(key != null) {
				key = key.trim();
				predicate = ModelUtil.getPredicateByDCSName(column, key);
			} 
			if(predicate != null) {
				transform.getReferObjs().add(predicate);
			}
		}
		if(funName != null && funName.length() > 0 ) {
			transform.setStatement(funName);
		}
	}
	
	/**
	 * @param transform
	 * @param column
	 */
	private static void parseArtifactDeletedIfNull(Transformation transform, ColumnMapping column) {
		// Handles artifactdeletedifnull(?name): the single predicate becomes the only referred
		// object. Example: artifactdeletedifnull(?state) gives [predicate state] and statement
		// artifactdeletedifnull.
		if(column == null || transform == null)
		{
			return;
		}
		String statement = transform.getStatement();
		if(statement == null) {
			return;
		}
		String funName = null;
		Matcher columnMatch = StringUtil.getMatcher(statement, "^(artifactdeletedifnull)\\(\\?([^()?,;\\s'\"]+)\\)");
		while(columnMatch.find()) {
			funName = columnMatch.group(1);
			String key = columnMatch.group(2);
			Predicate predicate = null;
			if(key != null) {
				key = key.trim();
				predicate = ModelUtil.getPredicateByDCSName(column, key);
			} 
			if(predicate != null) {
				transform.getReferObjs().add(predicate);
			}
		}
		if(funName != null && funName.length() > 0 ) {
			transform.setStatement(funName);
		}
	}
	
	/**
	 * @param transform
	 * @param column
	 */
	private static void parseUnassignedIfNull(Transformation transform, ColumnMapping column) {
		// Handles unassignedifnull(?name) the same way: artifactdeletedifnull-style single
		// argument, resolved among the column's predicates. Example: unassignedifnull(?owner)
		// gives [predicate owner] and statement unassignedifnull.
		if(column == null || transform == null)
		{
			return;
		}
		String statement = transform.getStatement();
		if(statement == null) {
			return;
		}
		String funName = null;
		Matcher columnMatch = StringUtil.getMatcher(statement, "^(unassignedifnull)\\(\\?([^()?,;\\s'\"]+)\\)");
		while(columnMatch.find()) {
			funName = columnMatch.group(1);
			String key = columnMatch.group(2);
			Predicate predicate = null;
			if(key != null) {
				key = key.trim();
				predicate = ModelUtil.getPredicateByDCSName(column, key);
			} 
			if(predicate != null) {
				transform.getReferObjs().add(predicate);
			}
		}
		if(funName != null && funName.length() > 0 ) {
			transform.setStatement(funName);
		}
	}

	
	/**
	 * @param transform
	 * @param column
	 */
	private static void parseParseBoolean(Transformation transform, ColumnMapping column) {
		// Handles parseboolean(?name) with one predicate argument. Example: parseboolean(?flag)
		// gives [predicate flag] and statement parseboolean; an unknown name leaves the list
		// empty.
		if(column == null || transform == null)
		{
			return;
		}
		String statement = transform.getStatement();
		if(statement == null) {
			return;
		}
		String funName = null;
		Matcher columnMatch = StringUtil.getMatcher(statement, "^(parseboolean)\\(\\?([^()?,;\\s'\"]+)\\)");
		while(columnMatch.find()) {
			funName = columnMatch.group(1);
			String key = columnMatch.group(2);
			Predicate predicate = null;
			if(key != null) {
				key = key.trim();
				predicate = ModelUtil.getPredicateByDCSName(column, key);
			} 
			if(predicate != null) {
				transform.getReferObjs().add(predicate);
			}
		}
		if(funName != null && funName.length() > 0 ) {
			transform.setStatement(funName);
		}
	}
	
	/**
	 * @param transform
	 * @param column
	 */
	private static void parseStateGroupID(Transformation transform, ColumnMapping column) {
		// Handles stategroupid(?name) with one predicate argument resolved by DCS name. Example:
		// stategroupid(?state) gives [predicate state] and statement stategroupid.
		if(column == null || transform == null)
		{
			return;
		}
		String statement = transform.getStatement();
		if(statement == null) {
			return;
		}
		String funName = null;
		Matcher columnMatch = StringUtil.getMatcher(statement, "^(stategroupid)\\(\\?([^()?,;\\s'\"]+)\\)");
		while(columnMatch.find()) {
			funName = columnMatch.group(1);
			String key = columnMatch.group(2);
			Predicate predicate = null;
			if(key != null) {
				key = key.trim();
				predicate = ModelUtil.getPredicateByDCSName(column, key);
			} 
			if(predicate != null) {
				transform.getReferObjs().add(predicate);
			}
		}
		if(funName != null && funName.length() > 0 ) {
			transform.setStatement(funName);
		}
	}
	
	/**
	 * @param transform
	 * @param column
	 */
	private static void parseStateGroupName(Transformation transform, ColumnMapping column) {
		// Handles stategroupname(?name); it differs from stategroupid only in the function name
		// kept as the statement. Example: stategroupname(?state) gives [predicate state].
		if(column == null || transform == null)
		{
			return;
		}
		String statement = transform.getStatement();
		if(statement == null) {
			return;
		}
		String funName = null;
		Matcher columnMatch = StringUtil.getMatcher(statement, "^(stategroupname)\\(\\?([^()?,;\\s'\"]+)\\)");
		while(columnMatch.find()) {
			funName = columnMatch.group(1);
			String key = columnMatch.group(2);
			Predicate predicate = null;
			if(key != null) {
				key = key.trim();
				predicate = ModelUtil.getPredicateByDCSName(column, key);
			} 
			if(predicate != null) {
				transform.getReferObjs().add(predicate);
			}
		}
		if(funName != null && funName.length() > 0 ) {
			transform.setStatement(funName);
		}
	}
	
	/**
	 * @param transform
	 * @param column
	 */
	private static void parseOslcTypeId(Transformation transform, ColumnMapping column) {
		// Handles oslctypeid(?name) with one predicate argument. Example: oslctypeid(?type) gives
		// [predicate type] and statement oslctypeid.
		if(column == null || transform == null)
		{
			return;
		}
		String statement = transform.getStatement();
		if(statement == null) {
			return;
		}
		String funName = null;
		Matcher columnMatch = StringUtil.getMatcher(statement, "^(oslctypeid)\\(\\?([^()?,;\\s'\"]+)\\)");
		while(columnMatch.find()) {
			funName = columnMatch.group(1);
			String key = columnMatch.group(2);
			Predicate predicate = null;
			if(key != null) {
				key = key.trim();
				predicate = ModelUtil.getPredicateByDCSName(column, key);
			} 
			if(predicate != null) {
				transform.getReferObjs().add(predicate);
			}
		}
		if(funName != null && funName.length() > 0 ) {
			transform.setStatement(funName);
		}
	}
	
	/**
	 * Replace each known ?key with a "?" placeholder for the JDBC driver and keep the referred predicates.
	 * 
	 * @param transform
	 * @param columns 
	 */
	private static void replaceWithQuotes(Transformation transform, List<ColumnMapping> columns) {
		// Rewrites a DB transformation so every ?name matching a predicate of any column in the
		// table becomes a bare ? placeholder, and appends that predicate to the referred objects
		// in the order of the placeholders. Names matching no predicate stay in the text as
		// written. Example: with only title known, upper(?title) || ?x becomes upper(?) || ?x with
		// [predicate title].
		if(columns == null || transform == null)
		{
			return;
		}
		String statement = transform.getStatement();
		if(statement == null) {
			return;
		}

		StringBuffer sb = new StringBuffer();
		Matcher columnMatch = StringUtil.getMatcher(statement, "\\?([^()?,;\\s'=/\\\"]+)");
		while(columnMatch.find()) {
			String key = columnMatch.group(1);
			Predicate predicate = null;
			if(key != null) {
				key = key.trim();
				predicate = ModelUtil.getPredicateByDCSName(columns, key);
			} 
			if(predicate != null) {
				transform.getReferObjs().add(predicate);
				// appendReplacement copies the text since the previous replacement plus ?; skipped
				// matches are copied later by the next replacement or by appendTail, so unresolved
				// names keep their text.
				columnMatch.appendReplacement(sb, "?");
			}
		}
		// appendTail adds everything after the last replaced match; without it the end of the
		// statement would be lost.
		columnMatch.appendTail(sb);
		transform.setStatement(sb.toString());
	}

	/**
	 * Parse subjectMap,predicateObjectMap into columnMapping and populate related information to columnMapping
	 * 
	 * @param mg
	 * @param tableResources
	 * @param tempResources
	 * @param tableMaps
	 * @param tm
	 * @param deliveryKeys
	 * @param resource
	 * @param isSubject
	 * @param dcsResources
	 * @return
	 * @throws ModelException
	 */
	private static ColumnMapping parseSubjectAndPredicateObjectMap(Map<String, BaseResourceGroup> brgMap,
			LinkedHashMap<String, TableMapping> tableMaps, Map<String,List<DCSResource>> tableDCSResourceMaps, MapGroup mg, List<Resource> tableResources,
			List<DCSResource> tempResources,  List<Predicate> tempPredicates,
			TableMapping tm, List<String> deliveryKeys, Resource resource, DBType dbType, boolean addReferredFilter, boolean isSubject,
			List<DCSResource> dcsResources) throws ModelException {
		// Builds one column of tm from a subject map (isSubject) or a predicate-object map and
		// adds it to the table once. A parent triples map makes it a LookupColumnMapping joined to
		// the referred table; otherwise an R2RML column makes a plain ColumnMapping, and with
		// neither no column is created and null is returned. Predicates, lookup keys,
		// transformation and filters are then attached in that order.
		ColumnMapping cm = null;
		if (tm == null || tableMaps == null || resource == null  || mg == null || brgMap == null || tempResources == null) {
			return cm;
		} else {
			Resource objectResource = null;
			if (isSubject) {
				objectResource = resource;
			} else {
				objectResource = RDFUtil.getPropertyResource(resource, R2RML.RR_OBJECTMAP_PROP);
			}
			// A parent triples map means the column looks values up in another table; the join
			// condition's parent gives the referred column and its child gives this column's name.
			Resource parentResource = RDFUtil.getPropertyResource(objectResource, R2RML.RR_PARENTTRIPLESMAP_PROP);
			TableMapping referredTable = null;
			NotMatchType notMatchType = NotMatchType.INSERT;
			boolean needLock = false;
			if (parentResource != null) {
				String key = parentResource.getLocalName();
				referredTable = (TableMapping) tableMaps.get(key);
				// An unseen referred table is parsed now with this table's resources as parents; a
				// reference to this same table resolves to tm, which ends the recursion.
				if (referredTable == null && key != null) {
					// Avoid infinite loop when referring self table map.
					if(!key.equals(tm.getMapURI())){
						referredTable = parseResourceInfo(brgMap, tableMaps, tableDCSResourceMaps, mg, parentResource, tableResources, tempResources, tempPredicates, dbType, dcsResources);
					}else{
						referredTable = tm;
					}
				}

				String parentColumn = null;
				String name = null;
				Resource joinResource = RDFUtil.getPropertyResource(objectResource, R2RML.RR_JOINCONDITION_PROP);
				if (joinResource != null) {
					parentColumn = RDFUtil.getPropertyValue(joinResource, R2RML.RR_PARENT_PROP);
					name = RDFUtil.getPropertyValue(joinResource, R2RML.RR_CHILD_PROP);
				}
				boolean isDeliveryKey = isDeliveryKey(deliveryKeys, name);
				String lookupNotMatch = RDFUtil.getPropertyValue(objectResource, DataCollectionService.DCS_LOOKUPNOTMATCH_PROP);
				// The not-match rule defaults to INSERT; only REJECT or DEFAULT, in any case,
				// change it. The lookup condition is AND unless the value is OR.
				if (lookupNotMatch != null && "REJECT".equalsIgnoreCase(lookupNotMatch)) {
					notMatchType = NotMatchType.REJECT;
				} else if (lookupNotMatch != null && "DEFAULT".equalsIgnoreCase(lookupNotMatch)) {
					notMatchType = NotMatchType.DEFAULT;
				}
				String lookupCondition = RDFUtil
						.getPropertyValue(objectResource, DataCollectionService.DCS_LOOKUPCONDITION_PROP);
				boolean lookupAndCondition = true;
				if (lookupCondition != null && "OR".equalsIgnoreCase(lookupCondition)) {
					lookupAndCondition = false;
				}
				String needLockStr = RDFUtil.getPropertyValue(objectResource,
						DataCollectionService.DCS_NEEDLOCK_PROP);
				if(needLockStr != null && "TRUE".equalsIgnoreCase(needLockStr))
				{
					needLock = true;
				}
				boolean containedTrigger = false;
				String trigger = RDFUtil.getPropertyValue(objectResource, DataCollectionService.DCS_LINK_DELETION_PROP);
				// Link deletion is switched on only for TRUE and only when a referred table
				// exists.
				if (trigger != null && "TRUE".equalsIgnoreCase(trigger) && referredTable != null) {
					containedTrigger = true;
				}
				cm = ModelUtil.createLookupColumnMapping(name, isDeliveryKey, tm, referredTable, parentColumn,
						notMatchType, lookupAndCondition, containedTrigger);
				// The referred table keeps a trigger map keyed by this table's qualified name,
				// listing the lookup columns that point at it with link deletion; the map is
				// created on first use and a column is listed at most once.
				if (containedTrigger && referredTable != null) {
					String tmDBName = tm.getQualifiedName();
					Map<String,List<ColumnMapping>> triggerMap =referredTable.getTriggerMap();
					List<ColumnMapping> triggerColumns = null;
					if(triggerMap == null){
						triggerMap = new HashMap<String,List<ColumnMapping>>();
						referredTable.setTriggerMap(triggerMap);
					}else{
						triggerColumns = triggerMap.get(tmDBName);
					}
					if(triggerColumns != null && !triggerColumns.contains(cm)){
						triggerColumns.add(cm);
					}else if(triggerColumns == null){
						triggerColumns = new ArrayList<ColumnMapping>();
						triggerColumns.add(cm);
						triggerMap.put(tmDBName,triggerColumns);
					}
				}
			} else {
				// Without a parent map the object map must carry an R2RML column; when it does
				// not, cm stays null and each step below adds nothing.
				String name = RDFUtil.getPropertyValue(objectResource, R2RML.RR_COLUMN_PROP);
				if (name != null) {
					boolean isDeliveryKey = isDeliveryKey(deliveryKeys, name);
					cm = ModelUtil.createColumnMapping(name, isDeliveryKey, tm);
				}
			}
			// Predicates must be attached before lookup keys, which take the column's first
			// predicate or look one up by name among the column's predicates.
			if (isSubject) {
				parsePredicate(tempPredicates, objectResource, cm, R2RML.RR_CLASS_PROP);
			} else {
				List<Resource> predicateList = RDFUtil.getChildResources(resource, R2RML.RR_PREDICATEMAP_PROP);
				if (predicateList != null && predicateList.size() > 0) {
					for (Resource predicate : predicateList) {
						parsePredicate(tempPredicates, predicate, cm, R2RML.RR_PREDICATE_PROP);
					}
				}
			}
			// Lookup keys are built before the column-level transformation, because parseTransform
			// hands that transformation to the keys only when none of them has its own.
			if (cm instanceof LookupColumnMapping) {
				parseLookupKeys(tempPredicates, objectResource, (LookupColumnMapping) cm, notMatchType, needLock, dbType);
			} 
			parseTransform(tempPredicates, objectResource, cm, dbType);
			// Only the subject map passes addReferredFilter, so only the subject column copies the
			// referred table's filters.
			parseDataFilter(tempPredicates, objectResource, cm, referredTable, addReferredFilter);
			if (cm != null) {
				List<ColumnMapping> columns = tm.getColumnMappings();
				if (!columns.contains(cm)) {
					tm.getColumnMappings().add(cm);
				}
			}
			return cm;
		}
	}

	/**
	 * Fills a lookup column's keys in one of two ways. A dcs lookup-key value gives a single key
	 * on that column name, bound to the column's first predicate and the column's lock flag.
	 * Otherwise each predicate-column-lookup child gives one key with its own predicate by DCS
	 * name, column, not-match rule, lock flag, transformation and filters.
	 */
	private static void parseLookupKeys(List<Predicate> tempPredicates, Resource columnResource, LookupColumnMapping cm, NotMatchType notMatchType, boolean needLock,DBType dbType) {
		if (columnResource != null && cm != null) {
			boolean lookupNeedLock = needLock;
			String lookupKeyStr = RDFUtil.getPropertyValue(columnResource, DataCollectionService.DCS_LOOKUPKEY_PROP);
			if (lookupKeyStr != null && lookupKeyStr.length() != 0) {
				Predicate predicate = null;
				List<Predicate> predicates = cm.getPredicates();
				if (predicates != null && predicates.size() > 0) {
					predicate = predicates.get(0);
				}
				LookupKey lookupKey = ModelUtil.createLookupKey(lookupKeyStr, predicate);
				lookupKey.setNeedLock(lookupNeedLock);
				if (lookupKey != null) {
					cm.getLookupKeys().add(lookupKey);
				}
			} else {
				List<Resource> lookupKeyResources = RDFUtil.getChildResources(columnResource,
						DataCollectionService.DCS_PREDICATECOLUMNLOOKUP_PROP);
				if (lookupKeyResources != null && lookupKeyResources.size() > 0) {
					for (Resource lookupKeyResource : lookupKeyResources) {
						String predicateName = RDFUtil.getPropertyValue(lookupKeyResource,
								DataCollectionService.DCS_PREDICATENAME_PROP);
						String column = RDFUtil.getPropertyValue(lookupKeyResource, R2RML.RR_COLUMN_PROP);
						Predicate predicate = ModelUtil.getPredicateByDCSName(cm, predicateName);
						LookupKey lookupKey = ModelUtil.createLookupKey(column, predicate);
						// A key's own REJECT, DEFAULT or INSERT overrides the column's not-match
						// rule; any other value, or none, inherits it.
						NotMatchType keyMatchType = null;
						String lookupNotMatch = RDFUtil.getPropertyValue(lookupKeyResource,
								DataCollectionService.DCS_LOOKUPNOTMATCH_PROP);
						if (lookupNotMatch != null && "REJECT".equalsIgnoreCase(lookupNotMatch)) {
							keyMatchType = NotMatchType.REJECT;
						} else if (lookupNotMatch != null && "DEFAULT".equalsIgnoreCase(lookupNotMatch)) {
							keyMatchType = NotMatchType.DEFAULT;
						}else if (lookupNotMatch != null && "INSERT".equalsIgnoreCase(lookupNotMatch)) {
							keyMatchType = NotMatchType.INSERT;
						}
						NotMatchType setMatchType = null;
						if(keyMatchType != null){
							setMatchType = keyMatchType;
						}else{
							setMatchType = notMatchType;
						}
						String needLockStr = RDFUtil.getPropertyValue(lookupKeyResource,
								DataCollectionService.DCS_NEEDLOCK_PROP);
						// lookupNeedLock is not reset between keys, so once one key says TRUE
						// every following key of this column is locked as well.
						if(needLockStr != null && "TRUE".equalsIgnoreCase(needLockStr))
						{
							lookupNeedLock = true;
						}
						lookupKey.setNeedLock(lookupNeedLock);
						lookupKey.setNotMatchType(setMatchType);
						// The key's own transformation is read here, before the column-level one,
						// which parseTransform then does not spread over the keys.
						parseTransform(tempPredicates, lookupKeyResource, lookupKey, dbType);
						List<Resource> filterResources = RDFUtil.getChildResources(lookupKeyResource,
								DataCollectionService.DCS_FILTER_PROP);
						if (filterResources != null && filterResources.size() > 0) {
							for (Resource filterResource : filterResources) {
								DataFilter filter = parseSingleDataFilter(tempPredicates, filterResource);
								if (filter != null) {
									lookupKey.getDataFilters().add(filter);
								}
							}
						}
						
						if (lookupKey != null) {
							cm.getLookupKeys().add(lookupKey);
						}
					}
				}
			}
		}
	}

	/**
	 * A column is a delivery key when its name is in the table's delivery-key list; a null list
	 * gives false.
	 */
	private static boolean isDeliveryKey(List<String> deliveryKeys, String name) {
		boolean isDeliveryKey = false;
		if (deliveryKeys != null && deliveryKeys.contains(name)) {
			isDeliveryKey = true;
		}
		return isDeliveryKey;
	}

	/**
	 * Attaches to cm the predicate described by columnResource, read through predicatePro (the
	 * R2RML class for subjects, the R2RML predicate otherwise), with its XPath, DCS name and
	 * column. A cached predicate with the same XPath, predicate and column is reused, and one
	 * without a name takes this DCS name. A new one is created and cached when the test below
	 * allows it; a constant becomes the column's default value.
	 */
	private static Predicate parsePredicate(List<Predicate> tempPredicates, Resource columnResource, ColumnMapping cm, Property predicatePro) {
		Predicate preObj = null;
		if (columnResource != null && cm != null && predicatePro != null) {
			String xPath = RDFUtil.getPropertyValue(columnResource, DataCollectionService.DCS_XPATH_PROP);
			String predicate = RDFUtil.getPropertyValue(columnResource, predicatePro);
			String dcsName = RDFUtil.getPropertyValue(columnResource, DataCollectionService.DCS_NAME_PROP);
			String column = RDFUtil.getPropertyValue(columnResource, R2RML.RR_COLUMN_PROP);
			preObj = ModelUtil.getPredicateByXPathAndPredicateAndColumn(tempPredicates, xPath, predicate, column);
			if (preObj == null && (xPath != null && predicate != null || dcsName != null) || (xPath == null&& predicate == null && column != null)) {
				preObj = ModelUtil.createPredicate(xPath, predicate, dcsName, column);
				tempPredicates.add(preObj);
			}else if(preObj != null && preObj.getName() == null && dcsName != null)
			{
				preObj.setName(dcsName);
			}
			if(preObj != null){
				cm.getPredicates().add(preObj);
			}

			// The constant is read whether or not a predicate was found or created.
			String constant = RDFUtil.getPropertyValue(columnResource, R2RML.RR_CONSTANT_PROP);
			if (constant != null) {
				cm.setDefaultValue(constant);
			}
			return preObj;
		}else{
			return preObj;
		}
	}

	/**
	 * Adds the filters declared on the column resource, then, when asked, those of the referred
	 * table that are not already present. Own filters are added without a duplicate check,
	 * inherited ones with one.
	 */
	private static void parseDataFilter(List<Predicate> tempPredicates, Resource columnResource, ColumnMapping cm, TableMapping referredTable, boolean addReferredFilter) {
		if (columnResource != null && cm != null) {
			List<Resource> filterResources = RDFUtil.getChildResources(columnResource,
					DataCollectionService.DCS_FILTER_PROP);
			if (filterResources != null && filterResources.size() > 0) {
				for (Resource filterResource : filterResources) {
					DataFilter filter = parseSingleDataFilter(tempPredicates, filterResource);
					if (filter != null) {
						cm.getDataFilters().add(filter);
					}
				}
			}
			if (addReferredFilter && referredTable != null) {
				List<DataFilter> filters = ModelUtil.getFiltersFromTableMappings(referredTable);
				if (filters != null && filters.size() > 0) {
					List<DataFilter> ownFilters = cm.getDataFilters();
					for (DataFilter filter : filters) {
						if (!ownFilters.contains(filter)) {
							ownFilters.add(filter);
						}
					}
				}
			}
		}
	}

	/**
	 * Builds one DataFilter: its predicate is looked up by XPath, predicate and column in
	 * tempPredicates, or created and cached when missing, even when all three are null. Filter
	 * type and action come from their string values, and every filter value is added in the order
	 * returned.
	 */
	private static DataFilter parseSingleDataFilter(List<Predicate> tempPredicates, Resource filterResource) {
		DataFilter result = null;
		String xPath = RDFUtil.getPropertyValue(filterResource, DataCollectionService.DCS_XPATH_PROP);
		String column = RDFUtil.getPropertyValue(filterResource, R2RML.RR_COLUMN_PROP);
		String predicate = RDFUtil.getPropertyValue(filterResource, R2RML.RR_PREDICATE_PROP);
		Predicate preObj = ModelUtil.getPredicateByXPathAndPredicateAndColumn(tempPredicates, xPath, predicate, column);
		if (preObj == null) {
			preObj = ModelUtil.createPredicate(xPath, predicate, null, column);
			tempPredicates.add(preObj);
		}
		String type = RDFUtil.getPropertyValue(filterResource, DataCollectionService.DCS_FILTERTYPE_PROP);
		FilterType filterType = RDFUtil.getFilterTypeFromString(type);
		String action = RDFUtil.getPropertyValue(filterResource, DataCollectionService.DCS_FILTERACTION_PROP);
		ActionType actionType = RDFUtil.getFilterActionFromString(action);
		result = ModelUtil.createDataFilter(filterType, actionType, preObj);
		List<String> values = RDFUtil
				.getPropertyValueList(filterResource, DataCollectionService.DCS_FILTERVALUE_PROP);
		if (values != null) {
			result.getValues().addAll(values);
		}
		return result;
	}

	/**
	 * Reads the transformation for a column or lookup key: a local transformation string wins over
	 * a DB transformation node. A DB statement starts from the default and is replaced by the
	 * non-blank Oracle, SQL Server or Derby variant for dbType. Nothing is set when neither is
	 * present.
	 */
	private static void parseTransform(List<Predicate> tempPredicates, Resource columnResource, Object cm, DBType dbType) {
		if (columnResource != null && cm != null) {
			Transformation transform = null;
			String localTransform = RDFUtil.getPropertyValue(columnResource,
					DataCollectionService.DCS_LOCALTRANSFORM_PROP);
			Resource dbTransformResource = RDFUtil.getPropertyResource(columnResource,
					DataCollectionService.DCS_DBTRANSFORM_PROP);
			if (localTransform != null) {
				transform = ModelUtil.createTransformation(TransformType.LOCAL, localTransform.trim());
			} else if (dbTransformResource != null) {
				String transformStatement = null;
				transformStatement = RDFUtil.getPropertyValue(dbTransformResource, DataCollectionService.DCS_DBTRANSFORM_DEFAULT_PROP);
				String tempTransStmt = null;
				if (DBType.ORACLE.ordinal() == dbType.ordinal()) {
					tempTransStmt = RDFUtil.getPropertyValue(dbTransformResource, DataCollectionService.DCS_DBTRANSFORM_ORACLE_PROP);			
				}else if (DBType.SQLSERVER.ordinal() == dbType.ordinal()) {
					tempTransStmt = RDFUtil.getPropertyValue(dbTransformResource, DataCollectionService.DCS_DBTRANSFORM_SQLSERVER_PROP);			
				}else if (DBType.DERBY.ordinal() == dbType.ordinal() || DBType.DERBYCLIENT.ordinal() == dbType.ordinal())
				{
					tempTransStmt = RDFUtil.getPropertyValue(dbTransformResource, DataCollectionService.DCS_DBTRANSFORM_DERBY_PROP);
				}
					
				if(tempTransStmt != null && tempTransStmt.trim().length() > 0){
					transformStatement = tempTransStmt;
				}
					
					
				transform = ModelUtil.createTransformation(TransformType.DB, transformStatement);
			}
			if (transform != null) {
				// The lookup-column branch comes first, so a lookup column never keeps the
				// transformation itself: it goes to all its keys, and only when no key already has
				// one. A lookup column without keys drops it.
				if (cm instanceof LookupColumnMapping) {
					List<LookupKey> lookupKeys = ((LookupColumnMapping) cm).getLookupKeys();
					boolean containTransform = false;
					for (LookupKey lookupKey : lookupKeys) {
						if(lookupKey.getTransformation() != null)
						{
							containTransform = true;
							break;
						}
					}
					if(!containTransform)
					{
						for (LookupKey lookupKey : lookupKeys) {
							//Multiple lookupKeys may share the same transform object if they are under same columnMapping
							lookupKey.setTransformation(transform);
						}
					}
				} else if (cm instanceof ColumnMapping) {
					((ColumnMapping) cm).setTransformation(transform);
				} else if (cm instanceof LookupKey) {
					((LookupKey) cm).setTransformation(transform);
				}
			}
		}
	}

	/**
	 * Lazily create and populate ResourceGroup model, ResourceGroup can be
	 * contained by a BaseResourceGroup model.
	 * 
	 * @param brgMap
	 * @param rdfResource
	 * @throws ModelException
	 */
	private static void parseResourceGroupToBRG(Map<String, BaseResourceGroup> brgMap, Resource rdfResource)
			throws ModelException {
		// Attaches the resource group described by rdfResource to its base resource group, taken
		// from brgMap or created from the linked node's title and registered. A resource without a
		// linked base resource group raises MAPPINGPARSER_ERROR_BASERG_EMPTY with the property's
		// literal value. A group of the same name already in the base group is left as it is.
		if (rdfResource == null) {
			return;
		}
		Resource baseRGResource = RDFUtil.getPropertyResource(rdfResource,
				DataCollectionService.DCS_BASERESOURCEGROUP_PROP);
		String baseRG = null;
		BaseResourceGroup brg = null;
		if (baseRGResource != null) {
			baseRG = baseRGResource.getLocalName();
			brg = brgMap.get(baseRG);
			if (brg == null) {
				String brgTitle = RDFUtil.getPropertyValue(baseRGResource, Common.DCTERMS_TITLE_PROP);
				brg = ModelUtil.createBaseResourceGroup(baseRG, brgTitle);
				brgMap.put(baseRG, brg);
			}
		}
		if (brg == null) {
			throw new ModelException(
					"MAPPINGPARSER_ERROR_BASERG_EMPTY",
					new Object[] { RDFUtil.getPropertyValue(rdfResource,
							DataCollectionService.DCS_BASERESOURCEGROUP_PROP) });
		}
		List<ResourceGroup> rgs = brg.getResourceGroups();
		String name = rdfResource.getLocalName();
		ResourceGroup resourceGroup = ModelUtil.getResourceGroupByName(rgs, name);
		if (resourceGroup == null) {
			// parseResourceGroup returns null for resources not typed as resource groups, so such
			// base-URL resources are ignored here, although their base group has already been
			// found or created.
			ResourceGroup rg = parseResourceGroup(rdfResource);
			if (rg != null) {
				rg.setBaseResourceGroup(brg);
				rgs.add(rg);
			}
		} else {
			return;
		}
	}

	/**
	 * Parse BaseRG information
	 * 
	 * @param brgMap
	 * @param rdfResource
	 */
	private static void parseBaseResourceGroupToMap(Map<String, BaseResourceGroup> brgMap, Resource rdfResource) {
		// Registers a base resource group under its local name when the resource's RDF type equals
		// the fixed base-resource-group type; the first resource with a given name wins and later
		// ones are ignored.
		if (rdfResource == null)
			return;

		String type = RDFUtil.getPropertyValue(rdfResource, Common.RDF_TYPE_PROP);
		if (!"http://galbenia.net/ns/dcs#BaseResourceGroup".equals(type)) {
			return;
		}
		String name = rdfResource.getLocalName();
		BaseResourceGroup brg = brgMap.get(name);
		if (brg == null) {
			String title = RDFUtil.getPropertyValue(rdfResource, Common.DCTERMS_TITLE_PROP);
			brg = ModelUtil.createBaseResourceGroup(name, title);
			brgMap.put(name, brg);
		} else {
			return;
		}
	}

	/**
	 * Parse ODS_ResourceGroup from RDF
	 * 
	 * @param rdfResource
	 * @return
	 * @throws ModelException
	 */
	private static ResourceGroup parseResourceGroup(Resource rdfResource) throws ModelException {
		// Builds a ResourceGroup from a resource typed as a resource group: title, version, base
		// URL, group and database type, repository id, load type, modified-since value,
		// authentication settings, flags and dcs parameters. Any other type yields null.
		ResourceGroup result = null;
		if (rdfResource == null) {
			return result;
		} else {
			String rdfType = RDFUtil.getPropertyValue(rdfResource, Common.RDF_TYPE_PROP);
			if (!"http://galbenia.net/ns/dcs#ResourceGroup".equals(rdfType)) {
				return result;
			}
			String title = RDFUtil.getPropertyValue(rdfResource, Common.DCTERMS_TITLE_PROP);
			String version = RDFUtil.getPropertyValue(rdfResource, DataCollectionService.DCS_VERSION_PROP);
			String baseURL = RDFUtil.getPropertyValue(rdfResource, DataCollectionService.DCS_BASEURL_PROP);
			String type = RDFUtil.getPropertyValue(rdfResource, DataCollectionService.DCS_RESOUCEGROUPTYPE_PROP);
			String dbType = RDFUtil.getPropertyValue(rdfResource, DataCollectionService.DCS_DATABASETYPE_PROP);
			String user = null;
			String password = null;
			String authType = null;
			Resource authResource = RDFUtil.getPropertyResource(rdfResource,
					DataCollectionService.DCS_AUTHCONF_PROP);
			if (authResource != null) {
				user = RDFUtil.getPropertyValue(authResource, DataCollectionService.DCS_UER_PROP);
				password = RDFUtil.getPropertyValue(authResource, DataCollectionService.DCS_PASSWORD_PROP);
				authType = RDFUtil.getPropertyValue(authResource, DataCollectionService.DCS_AUTHTYPE_PROP);

			}
			String supportQuery = RDFUtil.getPropertyValue(rdfResource, DataCollectionService.DCS_SUPPORTQUERY_PROP);
			// supportQuery and enable default to true when absent; a present value counts as true
			// only if Boolean.parseBoolean accepts it, so yes or 1 reads as false.
			boolean isSupportQuery = true;
			if (supportQuery != null) {
				isSupportQuery = Boolean.parseBoolean(supportQuery);
			}
			String enable = RDFUtil.getPropertyValue(rdfResource, DataCollectionService.DCS_ENABLE_PROP);
			boolean isEnable = true;
			if (enable != null) {
				isEnable = Boolean.parseBoolean(enable);
			}
			
			String repoID = RDFUtil.getPropertyValue(rdfResource, DataCollectionService.DCS_REPO_ID);
			
			String loadType = RDFUtil.getPropertyValue(rdfResource, DataCollectionService.DCS_LOADTYPE_PROP);
			String modifiedSince = RDFUtil.getPropertyValue(rdfResource, DataCollectionService.DCS_MODIFIED_SINCE);

			// The stored password is decoded with CrytographerUtil.decodeAES inside this call; any
			// exception from the whole creation, not only from decoding, is wrapped as
			// MAPPINGPARSER_ERROR_DECODE_PASSWORD with the exception's class name.
			try {
				result = ModelUtil.createResourceGroup(rdfResource.getLocalName(), isEnable, isSupportQuery,
						RDFUtil.getAuthTypeFromString(authType), RDFUtil.getRGTypeFromString(type),
						RDFUtil.getDBTypeFromString(dbType), title, baseURL, repoID, user, CrytographerUtil.decodeAES(password), loadType, modifiedSince, version);
			} catch (Exception e) {
				throw new ModelException("MAPPINGPARSER_ERROR_DECODE_PASSWORD", new Object[] { e.getClass().getName(),
						e });
			}
			// Parameters are read only after the group exists, into its own parameter list.
			if (result != null) {
				parseParameters(result.getDCSParameters(), rdfResource);
			}
			return result;
		}
	}

	/**
	 * Reads every dcs parameter child of rdfResource and passes its name, value and local
	 * transformation to the public overload, which skips unnamed entries and duplicates.
	 */
	private static void parseParameters(List<DCSParameter> parameters, Resource rdfResource) throws ModelException {
		if (parameters == null || rdfResource == null) {
			return;
		} else {
			List<Resource> paraResources = RDFUtil.getChildResources(rdfResource,
					DataCollectionService.DCS_PARAMETER_PROP);
			if (paraResources != null && paraResources.size() > 0) {
				for (Resource paraResource : paraResources) {
					String paraName = RDFUtil.getPropertyValue(paraResource, DataCollectionService.DCS_NAME_PROP);
					String paraValue = RDFUtil.getPropertyValue(paraResource, DataCollectionService.DCS_VALUE_PROP);
					String localTransform = RDFUtil.getPropertyValue(paraResource,
							DataCollectionService.DCS_LOCALTRANSFORM_PROP);
					parseParameters(parameters, paraName, paraValue, localTransform);
				}
			}
		}
	}

	/**
	 * @param transform
	 * @param column
	 * @throws ModelException 
	 */
	private static void parseArtifactDeletedIfPurged(Transformation transform, ColumnMapping column) throws ModelException {
		// Handles artifactdeletedifpurged(?a,?b): two predicates, written without spaces around
		// the comma, added in argument order. Example: artifactdeletedifpurged(?state,?purged)
		// gives [predicate state, predicate purged]; an unresolved name is skipped.
		if(column == null || transform == null)
		{
			return;
		}
		String statement = transform.getStatement();
		if(statement == null) {
			return;
		}
		String funName = null;
		Matcher columnMatch = StringUtil.getMatcher(statement, "^(artifactdeletedifpurged)\\(\\?([^()?,;\\s'\"]+),\\?([^()?,;\\s'\"]+)\\)");
		while(columnMatch.find()) {
			funName = columnMatch.group(1);
			String key1 = columnMatch.group(2);
			Predicate predicate = null;
			if(key1 != null) {
				key1 = key1.trim();
				predicate = ModelUtil.getPredicateByDCSName(column, key1);
			} 
			if(predicate != null) {
				transform.getReferObjs().add(predicate);
			}
			String key2 = columnMatch.group(3);
			predicate = null;
			if(key2 != null) {
				key2 = key2.trim();
				predicate = ModelUtil.getPredicateByDCSName(column, key2);
			} 
			if(predicate != null) {
				transform.getReferObjs().add(predicate);
			}
		}
		if(funName != null && funName.length() > 0 ) {
			transform.setStatement(funName);
		}
	}

	/**
	 * @param transform
	 * @param column
	 * @throws ModelException 
	 */
	private static void parseEnumOrValue(Transformation transform, ColumnMapping column) throws ModelException {
		// Handles enumorvalue(?a,?b,?c): three predicates without spaces, resolved by DCS name and
		// added in order, skipping unresolved ones, so the list can hold fewer than three entries.
		// Example: enumorvalue(?x,?y,?z) with y unknown gives [predicate x, predicate z] and
		// statement enumorvalue.
		if(column == null || transform == null)
		{
			return;
		}
		String statement = transform.getStatement();
		if(statement == null) {
			return;
		}
		String funName = null;
		Matcher columnMatch = StringUtil.getMatcher(statement, "^(enumorvalue)\\(\\?([^()?,;\\s'\"]+),\\?([^()?,;\\s'\"]+),\\?([^()?,;\\s'\"]+)\\)");
		while(columnMatch.find()) {
			funName = columnMatch.group(1);
			String key1 = columnMatch.group(2);
			Predicate predicate = null;
			if(key1 != null) {
				key1 = key1.trim();
				predicate = ModelUtil.getPredicateByDCSName(column, key1);
			} 
			if(predicate != null) {
				transform.getReferObjs().add(predicate);
			}
			String key2 = columnMatch.group(3);
			predicate = null;
			if(key2 != null) {
				key2 = key2.trim();
				predicate = ModelUtil.getPredicateByDCSName(column, key2);
			} 
			if(predicate != null) {
				transform.getReferObjs().add(predicate);
			}
			String key3 = columnMatch.group(4);
			predicate = null;
			if(key3 != null) {
				key3 = key3.trim();
				predicate = ModelUtil.getPredicateByDCSName(column, key3);
			} 
			if(predicate != null) {
				transform.getReferObjs().add(predicate);
			}
		}
		if(funName != null && funName.length() > 0 ) {
			transform.setStatement(funName);
		}
	}
}
