package com.ibm.rational.datacollection.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A map group that runs SQL statements in the warehouse instead of filling tables from resources.
 */
public class SQLMapGroup extends MapGroup {

	private final List<PureSQL> pureSQLs = new ArrayList<PureSQL>();
	/**
	 * This group's own parameters, apart from any resource group's; empty until callers add to
	 * them.
	 */
	private final List<DCSParameter> parameters = new ArrayList<DCSParameter>();

	public SQLMapGroup(String name) {
		super(name);
	}

	public List<PureSQL> getPureSQLs() {
		return pureSQLs;
	}

	public List<DCSParameter> getDCSParameters() {
		return parameters;
	}
}
