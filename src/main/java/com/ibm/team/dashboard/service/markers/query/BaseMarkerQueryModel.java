/*
 * Declares the marker fields a query can filter on, five strings and one date-time, and a combined
 * model type whose ROOT instance starts query paths.
 */
package com.ibm.team.dashboard.service.markers.query;

import com.ibm.team.dashboard.service.markers.query.impl.MarkerQueryModelImpl;
import com.ibm.team.repository.common.model.query.BaseItemQueryModel;
import com.ibm.team.repository.common.query.ast.IDateTimeField;
import com.ibm.team.repository.common.query.ast.IDynamicItemQueryModel;
import com.ibm.team.repository.common.query.ast.IStringField;

/**
 * The query model of markers.
 */
public interface BaseMarkerQueryModel extends BaseItemQueryModel {

	IStringField uri();

	IStringField user();

	IStringField application();

	IStringField project();

	IStringField type();

	IDateTimeField timestamp();

	public interface MarkerQueryModel extends BaseMarkerQueryModel, IDynamicItemQueryModel {

		/**
		 * ROOT is built with no parent and no feature name.
		 */
		public static final MarkerQueryModel ROOT = new MarkerQueryModelImpl(null, null);
	}
}
