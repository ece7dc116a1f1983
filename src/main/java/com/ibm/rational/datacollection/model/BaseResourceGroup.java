package com.ibm.rational.datacollection.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A kind of source, such as one application: its resource groups are the servers or databases
 * of that kind, and its resources what is read from each of them, in the order they run.
 */
public class BaseResourceGroup {

	private final String name;
	private final String title;
	private final List<ResourceGroup> resourceGroups = new ArrayList<ResourceGroup>();
	private final List<DCSResource> resources = new ArrayList<DCSResource>();

	public BaseResourceGroup(String name, String title) {
		this.name = name;
		this.title = title;
	}

	public String getName() {
		return name;
	}

	public String getTitle() {
		return title;
	}

	/**
	 * The lists are returned as they are, so adding to them changes the group. ETLBaseTask copies
	 * the resources before using them.
	 */
	public List<ResourceGroup> getResourceGroups() {
		return resourceGroups;
	}

	public List<DCSResource> getResources() {
		return resources;
	}
}
