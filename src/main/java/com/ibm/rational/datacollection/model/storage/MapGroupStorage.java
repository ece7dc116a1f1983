package com.ibm.rational.datacollection.model.storage;

import com.ibm.rational.datacollection.model.BaseResourceGroup;
import com.ibm.rational.datacollection.model.MapGroup;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * The map groups and base resource groups of the mapping in use, by name.
 */
public class MapGroupStorage {

	private static ConcurrentMap<String, MapGroup> mapGroupMap;
	private static ConcurrentMap<String, BaseResourceGroup> baseResourceGroupMap;

	private MapGroupStorage() {
	}

	/**
	 * Creates the maps if they do not exist yet.
	 */
	public static synchronized void initMapGroupStorage() {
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
		initMapGroupStorage();
		return mapGroupMap;
	}

	public static MapGroup getMapGroup(String name) {
		return name == null ? null : getMapGroupMap().get(name);
	}

	public static void putMapGroup(MapGroup mapGroup) {
		getMapGroupMap().put(mapGroup.getName(), mapGroup);
	}
}
