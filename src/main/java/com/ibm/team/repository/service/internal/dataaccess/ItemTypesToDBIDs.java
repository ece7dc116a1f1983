package com.ibm.team.repository.service.internal.dataaccess;

import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.internal.util.ItemUtil;
import com.ibm.team.repository.common.model.ItemType;
import com.ibm.team.repository.common.model.RepositoryPackage;
import com.ibm.team.repository.common.util.NLS;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EClassifier;
import org.eclipse.emf.ecore.EPackage;

/**
 * The number each item type is stored under in the ITEM_TYPE_DBID columns. The number follows
 * from the qualified name of the type alone (its namespace, a dot and its name), so it is the same
 * on every start and needs no table; it is never 0, which stands for no type. Two types of the
 * registered packages that came to the same number would be refused.
 */
public final class ItemTypesToDBIDs {

	public static final ItemTypesToDBIDs INSTANCE = new ItemTypesToDBIDs();

	private final Map<Integer, IItemType> typesByDbId = new ConcurrentHashMap<Integer, IItemType>();

	private ItemTypesToDBIDs() {
	}

	/**
	 * @throws IllegalStateException if another item type has the same number
	 */
	public int getDBID(IItemType itemType) {
		// The number is computed afresh on every call; the map only detects clashes and serves
		// getType.
		int dbId = computeDBID(itemType);
		// putIfAbsent keeps the first type seen under a number, so concurrent callers agree on
		// which one it is.
		IItemType known = typesByDbId.putIfAbsent(Integer.valueOf(dbId), itemType);
		// The same type may come as different objects; only a different qualified name is a clash.
		if (known != null && !ItemUtil.typeToName(known).equals(ItemUtil.typeToName(itemType))) {
			throw new IllegalStateException(NLS.bind("The item types {0} and {1} have the same database id {2}", //$NON-NLS-1$
					new Object[] { known, itemType, Integer.valueOf(dbId) }));
		}
		return dbId;
	}

	/**
	 * Every item type has a number, since it follows from the type's name.
	 */
	public boolean hasDBID(IItemType itemType) {
		// No lookup is needed: any non-null type has a number.
		return itemType != null;
	}

	/**
	 * @return the item type stored under the number, among the item types of the registered
	 *         model packages; null if none is
	 */
	public ItemType getType(int dbId) {
		IItemType type = typesByDbId.get(Integer.valueOf(dbId));
		if (type == null) {
			// A number not asked for yet on this start may still belong to a known type.
			// Registering every concrete item type fills the map before the second lookup. Each
			// miss scans the registry again.
			registerKnownTypes();
			type = typesByDbId.get(Integer.valueOf(dbId));
		}
		return (ItemType) type;
	}

	private static int computeDBID(IItemType itemType) {
		// Masking the sign bit keeps the number non-negative: a hash of -5 (0xFFFFFFFB) &
		// 0x7FFFFFFF gives 2147483643.
		int dbId = ItemUtil.typeToName(itemType).hashCode() & Integer.MAX_VALUE;
		// 0 stands for no type, so a hash of 0 moves to 1; a type that hashes to 1 then shares
		// that number.
		return dbId == 0 ? 1 : dbId;
	}

	private void registerKnownTypes() {
		EClass itemClass = RepositoryPackage.eINSTANCE.getItem();
		// The loop runs over a copy of the keys, so changes to the registry during the loop do not
		// disturb it.
		for (String nsURI : new ArrayList<String>(EPackage.Registry.INSTANCE.keySet())) {
			EPackage ePackage = EPackage.Registry.INSTANCE.getEPackage(nsURI);
			if (ePackage == null) {
				continue;
			}
			for (EClassifier classifier : ePackage.getEClassifiers()) {
				// Only concrete subclasses of Item can be stored items.
				if (classifier instanceof EClass && itemClass.isSuperTypeOf((EClass) classifier) && !((EClass) classifier).isAbstract()) {
					IItemType type = IItemType.IRegistry.INSTANCE.getItemType(classifier.getName(), nsURI);
					if (type != null) {
						// This is called to record the type; it throws if two known types share a
						// number.
						getDBID(type);
					}
				}
			}
		}
	}
}
