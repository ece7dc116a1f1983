package com.ibm.team.repository.common.model.impl;

import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.model.ItemType;
import com.ibm.team.repository.common.model.RepositoryPackage;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EClassifier;
import org.eclipse.emf.ecore.EPackage;

/**
 * Finds item types in the model packages registered in {@link EPackage.Registry#INSTANCE}: the
 * concrete item classes. Each type is made once and then kept.
 */
public class ItemTypeRegistry implements IItemType.IRegistry {

	private final ConcurrentMap<EClass, ItemType> itemTypes = new ConcurrentHashMap<EClass, ItemType>();

	/**
	 * Reading the base class here registers the repository's own package before any lookup.
	 */
	private final EClass itemClass = RepositoryPackage.eINSTANCE.getItem();

	public IItemType getItemType(String name, String namespaceURI) {
		// A null name, an unknown namespace or a classifier that is not a class all give null
		// rather than an exception.
		if (name == null || namespaceURI == null) {
			return null;
		}
		EPackage ePackage = EPackage.Registry.INSTANCE.getEPackage(namespaceURI);
		if (ePackage == null) {
			return null;
		}
		EClassifier classifier = ePackage.getEClassifier(name);
		if (!(classifier instanceof EClass)) {
			return null;
		}
		EClass eClass = (EClass) classifier;
		ItemType itemType = itemTypes.get(eClass);
		if (itemType != null) {
			return itemType;
		}
		// Only concrete subclasses of Item that have a handle class become types. Others give null
		// and are not cached, so they are checked again on each call.
		if (eClass.isAbstract() || !itemClass.isSuperTypeOf(eClass)
				|| RepositoryPackage.handleClassFor(eClass) == null) {
			return null;
		}
		// Two threads may both build a type. putIfAbsent keeps the first, and both callers get
		// that one.
		ItemType existing = itemTypes.putIfAbsent(eClass, new ItemType(eClass));
		return existing != null ? existing : itemTypes.get(eClass);
	}
}
