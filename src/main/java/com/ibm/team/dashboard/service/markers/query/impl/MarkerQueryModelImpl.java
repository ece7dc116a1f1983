/*
 * Implements the marker query model on the repository's AST base class, bound to the Marker class
 * of MarkersPackage, and answers each field by its attribute name.
 */
package com.ibm.team.dashboard.service.markers.query.impl;

import com.ibm.team.dashboard.service.markers.MarkersPackage;
import com.ibm.team.dashboard.service.markers.query.BaseMarkerQueryModel;
import com.ibm.team.repository.common.internal.queryast.AstItemQueryModel;
import com.ibm.team.repository.common.internal.queryast.AstQueryModel;
import com.ibm.team.repository.common.query.ast.IDateTimeField;
import com.ibm.team.repository.common.query.ast.IStringField;

/**
 * The marker's query model.
 */
public class MarkerQueryModelImpl extends AstItemQueryModel implements BaseMarkerQueryModel.MarkerQueryModel {

	public MarkerQueryModelImpl(AstQueryModel parent, String featureName) {
		super(parent, featureName, MarkersPackage.eINSTANCE.getMarker());
	}

	/**
	 * The names passed to stringField must match the attribute names created in MarkersPackage.
	 */
	public IStringField uri() {
		return stringField("uri"); //$NON-NLS-1$
	}

	public IStringField user() {
		return stringField("user"); //$NON-NLS-1$
	}

	public IStringField application() {
		return stringField("application"); //$NON-NLS-1$
	}

	public IStringField project() {
		return stringField("project"); //$NON-NLS-1$
	}

	public IStringField type() {
		return stringField("type"); //$NON-NLS-1$
	}

	/**
	 * A date-time field, because the timestamp attribute is declared with the date type.
	 */
	public IDateTimeField timestamp() {
		return dateTimeField("timestamp"); //$NON-NLS-1$
	}
}
