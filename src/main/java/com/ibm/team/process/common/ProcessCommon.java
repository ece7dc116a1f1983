package com.ibm.team.process.common;

import com.ibm.team.process.common.advice.IItemsResponse;
import com.ibm.team.process.common.advice.IObjectsResponse;
import com.ibm.team.process.internal.common.ProcessPackage;
import com.ibm.team.process.internal.common.advice.AdvicePackage;
import com.ibm.team.repository.common.util.NLS;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EClassifier;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.util.EcoreUtil;

/**
 * Makes the objects process operations hand back, and names the stored properties of process items.
 */
public class ProcessCommon {

	private ProcessCommon() {
	}

	public static IItemsResponse createItemsResponse() {
		// Built from the EClass of the advice package and cast to the interface.
		return (IItemsResponse) EcoreUtil.create(AdvicePackage.eINSTANCE.getItemsResponse());
	}

	public static IObjectsResponse createObjectsResponse() {
		return (IObjectsResponse) EcoreUtil.create(AdvicePackage.eINSTANCE.getObjectsResponse());
	}

	public static IItemChangeReport createItemChangeReport() {
		return (IItemChangeReport) EcoreUtil.create(AdvicePackage.eINSTANCE.getItemChangeReport());
	}

	/**
	 * The name under which a property of a process item interface is stored, as a fetch of some
	 * properties names it: the property itself, its "internal" form, or for the administrators and
	 * members of a process area the features that keep them.
	 *
	 * @throws IllegalArgumentException if the interface has no such property
	 */
	public static String getPropertyName(Class itemInterface, String property) {
		for (EClassifier classifier : ProcessPackage.eINSTANCE.getEClassifiers()) {
			Class<?> instanceClass = classifier.getInstanceClass();
			// Data types and classes without an instance class are skipped. isAssignableFrom also
			// matches subtypes, so IProcessArea matches the classes of both project and team
			// areas.
			if (!(classifier instanceof EClass) || instanceClass == null || !itemInterface.isAssignableFrom(instanceClass)) {
				continue;
			}
			EClass eClass = (EClass) classifier;
			// For "public" the names are "public", "internalPublic" and "public"; for
			// "administrators" the last is "internalAdmins". An empty property throws
			// StringIndexOutOfBoundsException at charAt.
			String[] names = { property, "internal" + Character.toUpperCase(property.charAt(0)) + property.substring(1), //$NON-NLS-1$
					"administrators".equals(property) ? "internalAdmins" : "members".equals(property) ? "contributors" : property }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			// Whichever of these names the class has first wins, in this order.
			for (String name : names) {
				EStructuralFeature feature = eClass.getEStructuralFeature(name);
				if (feature != null) {
					return feature.getName();
				}
			}
		}
		throw new IllegalArgumentException(NLS.bind("{0} has no property {1}", itemInterface.getName(), property)); //$NON-NLS-1$
	}
}
