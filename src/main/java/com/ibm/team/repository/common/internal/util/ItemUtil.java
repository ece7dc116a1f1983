package com.ibm.team.repository.common.internal.util;

import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.IType;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.RepositoryPackage;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EClassifier;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EStructuralFeature;

/**
 * Helpers over item types and their model classes.
 */
public class ItemUtil {

	/**
	 * Orders handles by item id alone, so every handle and state of one item is the same key.
	 */
	private static final Comparator<IItemHandle> ITEM_ID_ORDER = new Comparator<IItemHandle>() {
		// The state id is ignored, so two handles of one item compare as 0; every key needs an
		// item id.
		public int compare(IItemHandle h1, IItemHandle h2) {
			return h1.getItemId().getUuidValue().compareTo(h2.getItemId().getUuidValue());
		}
	};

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
		// A feature that is not in the class's full feature set, inherited ones included, counts
		// as not persistent.
		return eClass.getEAllStructuralFeatures().contains(feature) && !feature.isTransient();
	}

	/**
	 * The class with this name in the registered model package with this namespace, or null.
	 */
	public static EClass getEClass(String name, String namespaceURI) {
		EPackage ePackage = EPackage.Registry.INSTANCE.getEPackage(namespaceURI);
		if (ePackage == null) {
			return null;
		}
		EClassifier classifier = ePackage.getEClassifier(name);
		return classifier instanceof EClass ? (EClass) classifier : null;
	}

	/**
	 * The item type of an item class or of its handle class, or null if the class is neither.
	 */
	public static IItemType itemTypeFor(EClass eClass) {
		EClass itemClass = RepositoryPackage.itemClassFor(eClass);
		return IItemType.IRegistry.INSTANCE.getItemType(itemClass.getName(), itemClass.getEPackage().getNsURI());
	}

	/**
	 * The item type whose item class the Java class stands for, among the registered model
	 * packages, or null if none does.
	 */
	public static IItemType itemTypeFor(Class<?> itemClass) {
		// Registry entries that are not loaded packages are skipped, so a class of a package not
		// loaded yet is not found; the first match wins.
		for (Object ePackage : EPackage.Registry.INSTANCE.values().toArray()) {
			if (ePackage instanceof EPackage) {
				for (EClassifier classifier : ((EPackage) ePackage).getEClassifiers()) {
					if (classifier instanceof EClass && classifier.getInstanceClass() == itemClass) {
						return itemTypeFor((EClass) classifier);
					}
				}
			}
		}
		return null;
	}

	/**
	 * The other item types of the hierarchy an item type belongs to: the concrete item classes of
	 * its package that share an abstract superclass of that package with it. The repository's own
	 * base classes (item, auditable, ...) make no hierarchy.
	 */
	public static List<IItemType> otherTypesOfHierarchy(IItemType itemType) {
		EClass itemClass = (EClass) itemType.getAdapter(EClass.class);
		EPackage ePackage = itemClass.getEPackage();
		List<IItemType> result = new ArrayList<IItemType>();
		// Only abstract item classes of the type's own package count as the top of a hierarchy;
		// the repository package's classes never do.
		for (EClass top : itemClass.getEAllSuperTypes()) {
			if (top.getEPackage() != ePackage || ePackage == RepositoryPackage.eINSTANCE || !top.isAbstract()
					|| !RepositoryPackage.eINSTANCE.getItem().isSuperTypeOf(top)) {
				continue;
			}
			for (EClassifier classifier : ePackage.getEClassifiers()) {
				// The type itself is left out, and classes the item type registry does not know
				// give null and are skipped.
				IItemType other = classifier instanceof EClass && classifier != itemClass && top.isSuperTypeOf((EClass) classifier)
						? itemTypeFor((EClass) classifier) : null;
				// A type below several of the abstract classes is listed once.
				if (other != null && !result.contains(other)) {
					result.add(other);
				}
			}
		}
		return result;
	}

	/**
	 * A handle to an item of the given item or handle class.
	 */
	public static IItemHandle createItemHandle(EClass eClass, UUID itemId, UUID stateId) {
		IItemType itemType = itemTypeFor(eClass);
		if (itemType == null) {
			throw new IllegalArgumentException(eClass.getName() + " is not an item class"); //$NON-NLS-1$
		}
		return itemType.createItemHandle(itemId, stateId);
	}

	/**
	 * A map whose keys are told apart by item id alone: a handle, a state handle and the item
	 * itself all find the same entry.
	 */
	public static <V> Map<IItemHandle, V> createItemIdKeyMap() {
		// Because the order ignores state ids, a put with another handle of an item already in the
		// map replaces the value but keeps the first key.
		return new TreeMap<IItemHandle, V>(ITEM_ID_ORDER);
	}

	/**
	 * The class a reference points to. The model classes are referenced directly, not through
	 * facade interfaces, so this is the reference's own type.
	 */
	public static EClass getTargetClassIfFacade(EReference reference) {
		return reference.getEReferenceType();
	}
}
