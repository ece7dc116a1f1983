package com.ibm.rational.datacollection.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A unit of collection: the tables it fills, the resources they are read from, the base resource
 * groups those belong to, and the map groups that run before it.
 */
public class MapGroup {

	private final String name;
	private String title;
	private String version;
	/**
	 * All four lists are final, start empty and are filled through their getters. Title and
	 * version stay null until set.
	 */
	private final List<TableMapping> containedTableMappings = new ArrayList<TableMapping>();
	private final List<DCSResource> containedResources = new ArrayList<DCSResource>();
	private final List<BaseResourceGroup> baseResourceGroups = new ArrayList<BaseResourceGroup>();
	/**
	 * Holds the MapGroup objects themselves, not their names; empty when nothing must run first.
	 */
	private final List<MapGroup> dependedMapGroups = new ArrayList<MapGroup>();

	public MapGroup(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public List<TableMapping> getContainedTableMappings() {
		return containedTableMappings;
	}

	public List<DCSResource> getContainedResources() {
		return containedResources;
	}

	public List<BaseResourceGroup> getBaseResourceGroups() {
		return baseResourceGroups;
	}

	public List<MapGroup> getDependedMapGroups() {
		return dependedMapGroups;
	}
}
