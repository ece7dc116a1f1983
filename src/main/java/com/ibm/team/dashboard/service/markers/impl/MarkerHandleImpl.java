/*
 * A handle object for a marker, created by the markers factory with the handle class; all behavior
 * comes from its base class.
 */
package com.ibm.team.dashboard.service.markers.impl;

import com.ibm.team.dashboard.service.markers.MarkerHandle;
import com.ibm.team.repository.common.model.impl.SimpleItemHandleImpl;

import org.eclipse.emf.ecore.EClass;

/**
 * A handle to a marker.
 */
public class MarkerHandleImpl extends SimpleItemHandleImpl implements MarkerHandle {

	public MarkerHandleImpl(EClass eClass) {
		super(eClass);
	}
}
