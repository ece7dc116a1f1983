package com.ibm.team.lpa.app.templates.internal.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A lifecycle project a template makes: its name, description, contexts (by their ids in the
 * template) and role rules; its URL once made.
 */
public class LPAProject {

	/**
	 * The role rules of the project.
	 */
	public static class Config {

		/**
		 * Returned as the live list, so adding to it is the same as addRoleRule.
		 */
		private final List<RoleRule> roleRules = new ArrayList<RoleRule>();

		public void addRoleRule(RoleRule rule) {
			roleRules.add(rule);
		}

		public List<RoleRule> getRoleRules() {
			return roleRules;
		}
	}

	private String name;
	private String description;
	/**
	 * Null until setProjectUrl is called once the project is made.
	 */
	private String url;
	/**
	 * Keeps contexts in the order added. Adding a refId again replaces its project area but keeps
	 * its first position.
	 */
	private final Map<String, ProjectArea> contexts = new LinkedHashMap<String, ProjectArea>();
	private final Config config = new Config();

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void addContext(String refId, ProjectArea projectArea) {
		contexts.put(refId, projectArea);
	}

	public Map<String, ProjectArea> getContexts() {
		return contexts;
	}

	public Config getConfig() {
		return config;
	}

	public void setProjectUrl(String url) {
		this.url = url;
	}

	public String getUrl() {
		return url;
	}
}
