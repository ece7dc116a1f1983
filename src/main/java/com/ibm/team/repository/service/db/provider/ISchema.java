package com.ibm.team.repository.service.db.provider;

import java.util.List;

/**
 * A database schema: its tables and views.
 */
public interface ISchema {

	String getName();

	List<? extends ITable> getTables();

	/**
	 * Views are kept apart from tables, and a view lists no columns here.
	 */
	List<? extends IView> getViews();
}
