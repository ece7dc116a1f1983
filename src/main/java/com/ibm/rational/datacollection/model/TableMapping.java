package com.ibm.rational.datacollection.model;

import com.ibm.rational.datacollection.model.utils.StringConstants;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A warehouse table and how its columns are filled; an operational data store table when it is
 * neither a dimension nor a fact table.
 */
public class TableMapping {

	private final String name;
	private final String schema;
	private final String surrogateKey;
	private final String mapURI;
	private final List<ColumnMapping> columnMappings = new ArrayList<ColumnMapping>();
	/**
	 * Null until setDeliveryType is called.
	 */
	private DeliveryType deliveryType;
	private boolean needLock;
	/**
	 * Null until set, so callers must check it before reading. Keys are the referring tables'
	 * qualified names.
	 */
	private Map<String, List<ColumnMapping>> triggerMap;

	public TableMapping(String name, String schema, String surrogateKey, String mapURI) {
		this.name = name;
		this.schema = schema;
		this.surrogateKey = surrogateKey;
		this.mapURI = mapURI;
	}

	public String getName() {
		return name;
	}

	/**
	 * schema.table
	 */
	public String getQualifiedName() {
		// For example, schema DWH and table FACT give DWH.FACT. A null schema gives "null.FACT".
		return schema + '.' + name;
	}

	public String getSurrogateKey() {
		return surrogateKey;
	}

	/**
	 * The local name of the table map in the mapping.
	 */
	public String getMapURI() {
		return mapURI;
	}

	public List<ColumnMapping> getColumnMappings() {
		return columnMappings;
	}

	public DeliveryType getDeliveryType() {
		return deliveryType;
	}

	public void setDeliveryType(DeliveryType deliveryType) {
		this.deliveryType = deliveryType;
	}

	/**
	 * Whether a row is written under the table's write lock.
	 */
	public boolean needLock() {
		return needLock;
	}

	/**
	 * Whether the table has the soft-deleted column, which a place holder sets to 0.
	 */
	public boolean containSoftDeleted() {
		// A linear scan that ignores the case of the column name; false when the table has no
		// columns.
		for (ColumnMapping column : columnMappings) {
			if (StringConstants.ISSOFTDELETEDCOLUMN.equalsIgnoreCase(column.getName())) {
				return true;
			}
		}
		return false;
	}

	public void setNeedLock(boolean needLock) {
		this.needLock = needLock;
	}

	/**
	 * The lookup columns of other tables that point at this one and delete their links with it,
	 * by those tables' qualified names.
	 */
	public Map<String, List<ColumnMapping>> getTriggerMap() {
		return triggerMap;
	}

	public void setTriggerMap(Map<String, List<ColumnMapping>> triggerMap) {
		this.triggerMap = triggerMap;
	}
}
