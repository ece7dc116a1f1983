/*
 * Stores a marker's values through EMF's reflective eGet and eSet, keyed by the attribute objects
 * of the shared MarkersPackage instance, so each getter and setter pair works on exactly one
 * attribute. MarkersFactoryImpl creates instances with the Marker class.
 */
package com.ibm.team.dashboard.service.markers.impl;

import com.ibm.team.dashboard.service.markers.Marker;
import com.ibm.team.dashboard.service.markers.MarkersPackage;
import com.ibm.team.repository.common.model.impl.SimpleItemImpl;

import java.sql.Timestamp;

import org.eclipse.emf.ecore.EClass;

/**
 * A state of a marker.
 */
public class MarkerImpl extends SimpleItemImpl implements Marker {

	/**
	 * The EClass is passed in rather than looked up, so the factory decides which class the object
	 * reports.
	 */
	public MarkerImpl(EClass eClass) {
		super(eClass);
	}

	/**
	 * The cast to String holds because this attribute, like the other getters' attributes, is
	 * declared with the string type in MarkersPackage.
	 */
	public String getUri() {
		return (String) eGet(MarkersPackage.eINSTANCE.getMarker_Uri());
	}

	public void setUri(String value) {
		eSet(MarkersPackage.eINSTANCE.getMarker_Uri(), value);
	}

	public String getUser() {
		return (String) eGet(MarkersPackage.eINSTANCE.getMarker_User());
	}

	public void setUser(String value) {
		eSet(MarkersPackage.eINSTANCE.getMarker_User(), value);
	}

	public String getApplication() {
		return (String) eGet(MarkersPackage.eINSTANCE.getMarker_Application());
	}

	public void setApplication(String value) {
		eSet(MarkersPackage.eINSTANCE.getMarker_Application(), value);
	}

	public String getType() {
		return (String) eGet(MarkersPackage.eINSTANCE.getMarker_Type());
	}

	public void setType(String value) {
		eSet(MarkersPackage.eINSTANCE.getMarker_Type(), value);
	}

	public String getIconUri() {
		return (String) eGet(MarkersPackage.eINSTANCE.getMarker_IconUri());
	}

	public void setIconUri(String value) {
		eSet(MarkersPackage.eINSTANCE.getMarker_IconUri(), value);
	}

	public String getLabel() {
		return (String) eGet(MarkersPackage.eINSTANCE.getMarker_Label());
	}

	public void setLabel(String value) {
		eSet(MarkersPackage.eINSTANCE.getMarker_Label(), value);
	}

	public String getProject() {
		return (String) eGet(MarkersPackage.eINSTANCE.getMarker_Project());
	}

	public void setProject(String value) {
		eSet(MarkersPackage.eINSTANCE.getMarker_Project(), value);
	}

	public String getData() {
		return (String) eGet(MarkersPackage.eINSTANCE.getMarker_Data());
	}

	public void setData(String value) {
		eSet(MarkersPackage.eINSTANCE.getMarker_Data(), value);
	}

	/**
	 * This setter has no matching getter here; its attribute is declared with the date type, which
	 * a Timestamp fits as a java.util.Date.
	 */
	public void setTimestamp(Timestamp value) {
		eSet(MarkersPackage.eINSTANCE.getMarker_Timestamp(), value);
	}
}
