package com.ibm.team.repository.common.internal.util;

import com.ibm.team.repository.common.IType;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EStructuralFeature;

/**
 * Helpers over item types and their model classes.
 */
public class ItemUtil {

	private ItemUtil() {
	}

	/**
	 * The qualified name of a type: its namespace, a dot and its name.
	 */
	public static String typeToName(IType type) {
		return type.getNamespaceURI() + '.' + type.getName();
	}

	/**
	 * Whether a feature of a model class is stored with the item; transient features are not.
	 */
	public static boolean isPersistent(EClass eClass, EStructuralFeature feature) {
		return eClass.getEAllStructuralFeatures().contains(feature) && !feature.isTransient();
	}
}
