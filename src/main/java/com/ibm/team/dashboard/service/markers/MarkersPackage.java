/*
 * Builds the markers model in code and registers the package globally under its namespace URI. The
 * model has a handle class and a marker class built from the repository's simple item and that
 * handle, with eight string attributes and one date attribute. The single instance is created when
 * the class loads. MarkerImpl reads and writes values through its attribute getters, and
 * MarkersFactoryImpl checks requested classes against its two classes.
 */
package com.ibm.team.dashboard.service.markers;

import com.ibm.team.dashboard.service.markers.impl.MarkersFactoryImpl;
import com.ibm.team.repository.common.model.ModelPackage;
import com.ibm.team.repository.common.model.RepositoryPackage;

import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EClassifier;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EcorePackage;

/**
 * The markers model package, built in code: the marker, a simple item, with its handle class.
 */
public class MarkersPackage extends ModelPackage {

	public static final String eNS_URI = "com.ibm.team.markers"; //$NON-NLS-1$

	/**
	 * The constructor registers the package, so the first use of this field is what puts it in the
	 * registry.
	 */
	public static final MarkersPackage eINSTANCE = new MarkersPackage();

	private final EClass markerHandle;
	private final EClass marker;
	private final EAttribute markerUri;
	private final EAttribute markerUser;
	private final EAttribute markerApplication;
	private final EAttribute markerType;
	private final EAttribute markerIconUri;
	private final EAttribute markerLabel;
	private final EAttribute markerProject;
	private final EAttribute markerData;
	private final EAttribute markerTimestamp;

	private MarkersPackage() {
		// The factory reads eINSTANCE only inside create, so building it here does not touch this
		// half-built package.
		super(eNS_URI, new MarkersFactoryImpl());
		setName("markers"); //$NON-NLS-1$
		setNsURI(eNS_URI);
		setNsPrefix("markers"); //$NON-NLS-1$

		RepositoryPackage repository = RepositoryPackage.eINSTANCE;
		markerHandle = createEClass("MarkerHandle", MarkerHandle.class, repository.getSimpleItemHandle()); //$NON-NLS-1$
		// markerHandle is created first because the marker class is built with it.
		marker = createEClass("Marker", Marker.class, repository.getSimpleItem(), markerHandle); //$NON-NLS-1$
		// Each attribute is added to the marker class by the helper below; MarkerQueryModelImpl
		// looks query fields up by some of these names.
		markerUri = createEAttribute("uri", EcorePackage.Literals.ESTRING); //$NON-NLS-1$
		markerUser = createEAttribute("user", EcorePackage.Literals.ESTRING); //$NON-NLS-1$
		markerApplication = createEAttribute("application", EcorePackage.Literals.ESTRING); //$NON-NLS-1$
		markerType = createEAttribute("type", EcorePackage.Literals.ESTRING); //$NON-NLS-1$
		markerIconUri = createEAttribute("iconUri", EcorePackage.Literals.ESTRING); //$NON-NLS-1$
		markerLabel = createEAttribute("label", EcorePackage.Literals.ESTRING); //$NON-NLS-1$
		markerProject = createEAttribute("project", EcorePackage.Literals.ESTRING); //$NON-NLS-1$
		markerData = createEAttribute("data", EcorePackage.Literals.ESTRING); //$NON-NLS-1$
		markerTimestamp = createEAttribute("timestamp", EcorePackage.Literals.EDATE); //$NON-NLS-1$

		// Registration comes last, once every class and attribute exists.
		EPackage.Registry.INSTANCE.put(eNS_URI, this);
	}

	/**
	 * Adds an attribute to the marker class, passing the false flag unchanged to the inherited
	 * method.
	 */
	private EAttribute createEAttribute(String name, EClassifier type) {
		return createEAttribute(marker, name, type, false);
	}

	public EClass getMarkerHandle() {
		return markerHandle;
	}

	public EClass getMarker() {
		return marker;
	}

	public EAttribute getMarker_Uri() {
		return markerUri;
	}

	public EAttribute getMarker_User() {
		return markerUser;
	}

	public EAttribute getMarker_Application() {
		return markerApplication;
	}

	public EAttribute getMarker_Type() {
		return markerType;
	}

	public EAttribute getMarker_IconUri() {
		return markerIconUri;
	}

	public EAttribute getMarker_Label() {
		return markerLabel;
	}

	public EAttribute getMarker_Project() {
		return markerProject;
	}

	public EAttribute getMarker_Data() {
		return markerData;
	}

	public EAttribute getMarker_Timestamp() {
		return markerTimestamp;
	}
}
