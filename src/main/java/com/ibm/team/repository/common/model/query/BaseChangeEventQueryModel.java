/*
 * Declares the queryable fields of change events: the category as a string, and the event time and
 * modification time as date-times.
 */
package com.ibm.team.repository.common.model.query;

import com.ibm.team.repository.common.model.query.impl.ChangeEventQueryModelImpl;
import com.ibm.team.repository.common.query.ast.IDateTimeField;
import com.ibm.team.repository.common.query.ast.IDynamicItemQueryModel;
import com.ibm.team.repository.common.query.ast.IStringField;

/**
 * The query model of change events.
 */
public interface BaseChangeEventQueryModel extends BaseItemQueryModel {

	IStringField eventCategory();

	IDateTimeField eventTime();

	IDateTimeField modified();

	public interface ChangeEventQueryModel extends BaseChangeEventQueryModel, IDynamicItemQueryModel {

		/**
		 * Shared starting point for queries, constructed once with two null arguments when the
		 * interface is initialised.
		 */
		public static final ChangeEventQueryModel ROOT = new ChangeEventQueryModelImpl(null, null);
	}
}
