/*
 * Defines each dcs property of a mapping as a Jena Property whose URI is the namespace joined
 * directly to the given local name, so statements on mapping resources are matched by that exact
 * URI. ResourceFactory makes properties that belong to no model, so each one equals any model's
 * property with the same URI. The class has no state, and its private constructor leaves no way to
 * make an instance.
 */
package com.ibm.rational.datacollection.model.vocabulary;

import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.ResourceFactory;

/**
 * The data collection terms of mappings (prefix dcs), which the README lists.
 */
public class DataCollectionService {

	/**
	 * NS is a compile-time constant, so classes that read it get its value inlined and must be
	 * recompiled if it changes. ModelUtil writes the same namespace into DIMENSION_TABLE_MAP_TYPE
	 * and FACT_TABLE_MAP_TYPE. A new namespace must be set there too, or table maps typed in it
	 * fall through createTableMapping to plain ODS table mappings.
	 */
	public static final String NS = "http://galbenia.net/ns/dcs#"; //$NON-NLS-1$

	/**
	 * Local names are matched case for case, since URIs are compared exactly. A mapping that
	 * writes authconf instead of authConf has no such statement, and RDFUtil returns null or an
	 * empty list for it, as for an absent property.
	 */
	public static final Property DCS_AUTHCONF_PROP = ResourceFactory.createProperty(NS, "authConf"); //$NON-NLS-1$
	public static final Property DCS_AUTHTYPE_PROP = ResourceFactory.createProperty(NS, "authType"); //$NON-NLS-1$
	public static final Property DCS_BASERESOURCEGROUP_PROP = ResourceFactory.createProperty(NS, "baseResourceGroup"); //$NON-NLS-1$
	public static final Property DCS_BASEURL_PROP = ResourceFactory.createProperty(NS, "baseURL"); //$NON-NLS-1$
	public static final Property DCS_BASEXPATH_PROP = ResourceFactory.createProperty(NS, "baseXPath"); //$NON-NLS-1$
	/**
	 * The local name column also appears in R2RML under another namespace, so dcs:column and
	 * rr:column are two different properties and one is never found by a lookup of the other.
	 */
	public static final Property DCS_COLUMN_PROP = ResourceFactory.createProperty(NS, "column"); //$NON-NLS-1$
	public static final Property DCS_DATABASETYPE_PROP = ResourceFactory.createProperty(NS, "databaseType"); //$NON-NLS-1$
	public static final Property DCS_DBTRANSFORM_PROP = ResourceFactory.createProperty(NS, "dbTransform"); //$NON-NLS-1$
	/**
	 * The default, derby, oracle and sqlserver properties take their bare local names, without
	 * dbTransform, so their URIs are the namespace plus default and so on; the Java name's prefix
	 * only groups them.
	 */
	public static final Property DCS_DBTRANSFORM_DEFAULT_PROP = ResourceFactory.createProperty(NS, "default"); //$NON-NLS-1$
	public static final Property DCS_DBTRANSFORM_DERBY_PROP = ResourceFactory.createProperty(NS, "derby"); //$NON-NLS-1$
	public static final Property DCS_DBTRANSFORM_ORACLE_PROP = ResourceFactory.createProperty(NS, "oracle"); //$NON-NLS-1$
	public static final Property DCS_DBTRANSFORM_SQLSERVER_PROP = ResourceFactory.createProperty(NS, "sqlserver"); //$NON-NLS-1$
	public static final Property DCS_DELIVERYKEY_PROP = ResourceFactory.createProperty(NS, "deliveryKey"); //$NON-NLS-1$
	public static final Property DCS_DELIVERY_TYPE_PROP = ResourceFactory.createProperty(NS, "deliveryType"); //$NON-NLS-1$
	public static final Property DCS_DEPENDENCY_PROP = ResourceFactory.createProperty(NS, "dependency"); //$NON-NLS-1$
	/**
	 * dimensionTableMap starts with a lower-case d, while DIMENSION_TABLE_MAP_TYPE in ModelUtil
	 * ends in DimensionTableMap. The property and the rdf:type URIs differ only in that letter,
	 * and factTableMap differs from FACT_TABLE_MAP_TYPE the same way.
	 */
	public static final Property DCS_DIMENSIONTABLEMAP_PROP = ResourceFactory.createProperty(NS, "dimensionTableMap"); //$NON-NLS-1$
	public static final Property DCS_ENABLE_PROP = ResourceFactory.createProperty(NS, "enable"); //$NON-NLS-1$
	public static final Property DCS_EXECUTIONORDER_PROP = ResourceFactory.createProperty(NS, "executionOrder"); //$NON-NLS-1$
	public static final Property DCS_FACTTABLEMAP_PROP = ResourceFactory.createProperty(NS, "factTableMap"); //$NON-NLS-1$
	public static final Property DCS_FILTER_PROP = ResourceFactory.createProperty(NS, "filter"); //$NON-NLS-1$
	public static final Property DCS_FILTERACTION_PROP = ResourceFactory.createProperty(NS, "filterAction"); //$NON-NLS-1$
	public static final Property DCS_FILTERTYPE_PROP = ResourceFactory.createProperty(NS, "filterType"); //$NON-NLS-1$
	public static final Property DCS_FILTERVALUE_PROP = ResourceFactory.createProperty(NS, "filterValue"); //$NON-NLS-1$
	public static final Property DCS_FULLLOAD_PROP = ResourceFactory.createProperty(NS, "fullLoad"); //$NON-NLS-1$
	public static final Property DCS_HISTORYTABLEMAP_PROP = ResourceFactory.createProperty(NS, "historyTableMap"); //$NON-NLS-1$
	public static final Property DCS_LINK_DELETION_PROP = ResourceFactory.createProperty(NS, "linkDeletion"); //$NON-NLS-1$
	public static final Property DCS_LOADTYPE_PROP = ResourceFactory.createProperty(NS, "loadType"); //$NON-NLS-1$
	public static final Property DCS_LOCALTRANSFORM_PROP = ResourceFactory.createProperty(NS, "localTransform"); //$NON-NLS-1$
	public static final Property DCS_LOOKUPCONDITION_PROP = ResourceFactory.createProperty(NS, "lookupCondition"); //$NON-NLS-1$
	public static final Property DCS_LOOKUPKEY_PROP = ResourceFactory.createProperty(NS, "lookupKey"); //$NON-NLS-1$
	public static final Property DCS_LOOKUPNOTMATCH_PROP = ResourceFactory.createProperty(NS, "lookupNotMatch"); //$NON-NLS-1$
	public static final Property DCS_MODIFIED_SINCE = ResourceFactory.createProperty(NS, "modifiedSince"); //$NON-NLS-1$
	public static final Property DCS_NAME_PROP = ResourceFactory.createProperty(NS, "name"); //$NON-NLS-1$
	public static final Property DCS_NEEDLOCK_PROP = ResourceFactory.createProperty(NS, "needLock"); //$NON-NLS-1$
	public static final Property DCS_ODSTABLEMAP_PROP = ResourceFactory.createProperty(NS, "odsTableMap"); //$NON-NLS-1$
	public static final Property DCS_PARAMETER_PROP = ResourceFactory.createProperty(NS, "parameter"); //$NON-NLS-1$
	public static final Property DCS_PARTITIONTABLE_PROP = ResourceFactory.createProperty(NS, "partitionTable"); //$NON-NLS-1$
	public static final Property DCS_PASSWORD_PROP = ResourceFactory.createProperty(NS, "password"); //$NON-NLS-1$
	public static final Property DCS_PREDICATECOLUMNLOOKUP_PROP = ResourceFactory.createProperty(NS, "predicateColumnLookup"); //$NON-NLS-1$
	public static final Property DCS_PREDICATENAME_PROP = ResourceFactory.createProperty(NS, "predicateName"); //$NON-NLS-1$
	public static final Property DCS_PURESQL_PROP = ResourceFactory.createProperty(NS, "pureSQL"); //$NON-NLS-1$
	public static final Property DCS_RELATIVEURL_PROP = ResourceFactory.createProperty(NS, "relativeURL"); //$NON-NLS-1$
	public static final Property DCS_REPO_ID = ResourceFactory.createProperty(NS, "repoId"); //$NON-NLS-1$
	public static final Property DCS_RESOUCEGROUPTYPE_PROP = ResourceFactory.createProperty(NS, "resourceGroupType"); //$NON-NLS-1$
	public static final Property DCS_RESOURCEINFO_PROP = ResourceFactory.createProperty(NS, "resourceInfo"); //$NON-NLS-1$
	public static final Property DCS_SCHEMANAME_PROP = ResourceFactory.createProperty(NS, "schemaName"); //$NON-NLS-1$
	public static final Property DCS_SUPPORTQUERY_PROP = ResourceFactory.createProperty(NS, "supportQuery"); //$NON-NLS-1$
	public static final Property DCS_SURROGATEKEY_PROP = ResourceFactory.createProperty(NS, "surrogateKey"); //$NON-NLS-1$
	public static final Property DCS_TABLEINFO_PROP = ResourceFactory.createProperty(NS, "tableInfo"); //$NON-NLS-1$
	public static final Property DCS_TABLENAME_PROP = ResourceFactory.createProperty(NS, "tableName"); //$NON-NLS-1$
	public static final Property DCS_UER_PROP = ResourceFactory.createProperty(NS, "user"); //$NON-NLS-1$
	public static final Property DCS_VALUE_PROP = ResourceFactory.createProperty(NS, "value"); //$NON-NLS-1$
	public static final Property DCS_VERSION_PROP = ResourceFactory.createProperty(NS, "version"); //$NON-NLS-1$
	public static final Property DCS_XPATH_PROP = ResourceFactory.createProperty(NS, "xPath"); //$NON-NLS-1$

	/**
	 * Private, so the class serves only as a holder of static constants.
	 */
	private DataCollectionService() {
	}
}
