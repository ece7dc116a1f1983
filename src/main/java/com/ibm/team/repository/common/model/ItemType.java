/*
 * Describes one concrete item class of an EMF model package and makes its items and handles. The
 * constructor rejects abstract classes and classes outside the Item hierarchy, finds the handle
 * class by name through RepositoryPackage.handleClassFor, and reads the configuration-aware mark
 * once. New items and handles both come from the factory of the class's own package.
 */
package com.ibm.team.repository.common.model;

import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.queryast.AstItemQueryModel;
import com.ibm.team.repository.common.internal.util.ItemUtil;
import com.ibm.team.repository.common.query.ast.IDynamicItemQueryModel;
import com.ibm.team.repository.common.util.NLS;

import org.eclipse.emf.ecore.EAnnotation;
import org.eclipse.emf.ecore.EClass;

/**
 * The type of the items of one concrete item class of a model package. Instances are made by
 * {@link IItemType.IRegistry}, one for each class.
 */
public class ItemType implements IItemType {

	/**
	 * Detail key of an annotation with source {@link RepositoryPackage#eNS_URI} on an item class
	 * (or one of its supertypes); the value "true" makes its items configuration aware.
	 */
	public static final String CONFIGURATION_AWARE = "configurationAware"; //$NON-NLS-1$

	private final EClass itemClass;
	private final EClass handleClass;
	private final boolean configurationAware;
	private IDynamicItemQueryModel queryModel;

	public ItemType(EClass itemClass) {
		// Item is abstract, so Item itself fails the first test, and a class outside the Item
		// hierarchy fails the second.
		if (itemClass.isAbstract() || !RepositoryPackage.eINSTANCE.getItem().isSuperTypeOf(itemClass)) {
			throw new IllegalArgumentException(NLS.bind("{0} is not a concrete item class", itemClass.getName())); //$NON-NLS-1$
		}
		this.itemClass = itemClass;
		this.handleClass = RepositoryPackage.handleClassFor(itemClass);
		if (handleClass == null) {
			throw new IllegalArgumentException(NLS.bind("{0} has no handle class", itemClass.getName())); //$NON-NLS-1$
		}
		// Computed once here, so annotations changed after construction are not seen.
		this.configurationAware = isMarkedConfigurationAware(itemClass);
	}

	private static boolean isMarkedConfigurationAware(EClass eClass) {
		if (isMarked(eClass)) {
			return true;
		}
		// The class's own mark is checked first, then every supertype; one marked class is enough.
		for (EClass superType : eClass.getEAllSuperTypes()) {
			if (isMarked(superType)) {
				return true;
			}
		}
		return false;
	}

	private static boolean isMarked(EClass eClass) {
		EAnnotation annotation = eClass.getEAnnotation(RepositoryPackage.eNS_URI);
		// parseBoolean is true only for "true" in any letter case, so a missing annotation, a
		// missing detail or any other value counts as unmarked.
		return annotation != null && Boolean.parseBoolean(annotation.getDetails().get(CONFIGURATION_AWARE));
	}

	public String getName() {
		return itemClass.getName();
	}

	public String getNamespaceURI() {
		return itemClass.getEPackage().getNsURI();
	}

	public boolean isUnmanaged() {
		return RepositoryPackage.eINSTANCE.getUnmanagedItem().isSuperTypeOf(itemClass);
	}

	public boolean isAuditable() {
		return RepositoryPackage.eINSTANCE.getAuditable().isSuperTypeOf(itemClass);
	}

	public boolean isConfigurationAware() {
		return configurationAware;
	}

	@SuppressWarnings("unchecked")
	public <T extends IItem> T createItem() {
		Item item = (Item) itemClass.getEPackage().getEFactoryInstance().create(itemClass);
		// Each new item gets a fresh item id; this method sets no state id.
		item.setItemId(UUID.generate());
		item.eSet(RepositoryPackage.eINSTANCE.getItem_WorkingCopy(), Boolean.TRUE);
		// Items of UnmanagedItem classes skip newItem, which is a ManagedItem feature.
		if (!isUnmanaged()) {
			item.eSet(RepositoryPackage.eINSTANCE.getManagedItem_NewItem(), Boolean.TRUE);
		}
		// The cast is unchecked, so a caller asking for the wrong type fails at its own
		// assignment.
		return (T) item;
	}

	public IItemHandle createItemHandle(UUID itemId, UUID stateId) {
		ItemHandle handle = (ItemHandle) handleClass.getEPackage().getEFactoryInstance().create(handleClass);
		handle.setItemId(itemId);
		handle.setStateId(stateId);
		return handle;
	}

	public Object getAdapter(Class adapter) {
		if (adapter == EClass.class) {
			return itemClass;
		}
		// Any other class gets this object if it implements that class, else null.
		return adapter.isInstance(this) ? this : null;
	}

	public synchronized IDynamicItemQueryModel getQueryModel() {
		// Synchronized, so concurrent first calls build only one model.
		if (queryModel == null) {
			queryModel = new AstItemQueryModel(itemClass) {
			};
		}
		return queryModel;
	}

	/**
	 * No item class of the models has extension properties.
	 */
	public boolean allowsStateExtensions() {
		return false;
	}

	@Override
	public String toString() {
		return ItemUtil.typeToName(this);
	}
}
