package com.ibm.rational.datacollection.model.storage;

import com.ibm.rational.datacollection.model.BaseResourceGroup;
import com.ibm.rational.datacollection.model.MapGroup;

import com.ibm.rational.datacollection.model.FactTableMapping;
import com.ibm.rational.datacollection.model.TableMapping;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * The map groups and base resource groups of the mapping in use, by name, and what the ETL shares
 * about the warehouse tables by their qualified names: the next surrogate keys, the locks and the
 * replace flags (true while a table was changed and not replaced).
 */
public class MapGroupStorage {

	/**
	 * Created lazily by initMapGroupStorage and null before it runs, so getBaseResourceGroupMap
	 * and clearMapGroupStorage need it called first.
	 */
	private static ConcurrentMap<String, MapGroup> mapGroupMap;
	private static ConcurrentMap<String, BaseResourceGroup> baseResourceGroupMap;

	/**
	 * These three maps are created eagerly and are not cleared by clearMapGroupStorage, so their
	 * entries outlive it.
	 */
	private static final ConcurrentMap<String, AtomicInteger> indexMap = new ConcurrentHashMap<String, AtomicInteger>();
	private static final ConcurrentMap<String, ReadWriteLock> tableLocks = new ConcurrentHashMap<String, ReadWriteLock>();
	private static final ConcurrentMap<String, AtomicBoolean> replaceMap = new ConcurrentHashMap<String, AtomicBoolean>();

	private MapGroupStorage() {
	}

	/**
	 * Creates the maps if they do not exist yet.
	 */
	public static synchronized void initMapGroupStorage() {
		// Synchronized so two first callers cannot each create a map and lose the entries put into
		// the other one.
		if (mapGroupMap == null) {
			mapGroupMap = new ConcurrentHashMap<String, MapGroup>();
		}
		if (baseResourceGroupMap == null) {
			baseResourceGroupMap = new ConcurrentHashMap<String, BaseResourceGroup>();
		}
	}

	public static void clearMapGroupStorage() {
		mapGroupMap.clear();
		baseResourceGroupMap.clear();
	}

	public static ConcurrentMap<String, BaseResourceGroup> getBaseResourceGroupMap() {
		return baseResourceGroupMap;
	}

	/**
	 * The map groups by name; empty before a mapping is parsed.
	 */
	public static Map<String, MapGroup> getMapGroupMap() {
		// Makes sure the map exists, so this works before any explicit init.
		initMapGroupStorage();
		return mapGroupMap;
	}

	public static MapGroup getMapGroup(String name) {
		// A null name returns null instead of reaching ConcurrentHashMap.get, which rejects null
		// keys.
		return name == null ? null : getMapGroupMap().get(name);
	}

	public static void putMapGroup(MapGroup mapGroup) {
		getMapGroupMap().put(mapGroup.getName(), mapGroup);
	}

	public static ConcurrentMap<String, AtomicInteger> getIndexMap() {
		return indexMap;
	}

	public static ReadWriteLock getTableLock(String tableName) {
		ReadWriteLock lock = tableLocks.get(tableName);
		if (lock == null) {
			// putIfAbsent and then a second get make all callers share one lock, even when several
			// create one at once. The locks that lose are dropped.
			tableLocks.putIfAbsent(tableName, new ReentrantReadWriteLock());
			lock = tableLocks.get(tableName);
		}
		return lock;
	}

	public static AtomicBoolean getReplaceMap(String tableName) {
		AtomicBoolean flag = replaceMap.get(tableName);
		if (flag == null) {
			// Same pattern as getTableLock: one flag per table, whichever thread's put wins.
			replaceMap.putIfAbsent(tableName, new AtomicBoolean());
			flag = replaceMap.get(tableName);
		}
		return flag;
	}

	/**
	 * Clears the replace flags of the map group's tables, with their partition tables.
	 */
	public static void initReplaceMap(String mapGroupName) {
		MapGroup mapGroup = getMapGroup(mapGroupName);
		// An unknown map group name is ignored.
		if (mapGroup == null) {
			return;
		}
		for (TableMapping table : mapGroup.getContainedTableMappings()) {
			getReplaceMap(table.getQualifiedName()).set(false);
			// Also resets the partition table's flag, which is keyed by that table's own qualified
			// name.
			if (table instanceof FactTableMapping && ((FactTableMapping) table).getPartitionTableMapping() != null) {
				getReplaceMap(((FactTableMapping) table).getPartitionTableMapping().getQualifiedName()).set(false);
			}
		}
	}
}
