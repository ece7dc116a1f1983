package com.ibm.team.repository.common.model.impl;

import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.util.ItemUtil;
import com.ibm.team.repository.common.model.ItemHandle;
import com.ibm.team.repository.common.model.ItemType;
import com.ibm.team.repository.common.model.RepositoryPackage;

import org.eclipse.emf.ecore.EClass;

/**
 * The base of all handles and items: an item id and, for a state, a state id. The kind of item
 * (auditable, simple, unmanaged) follows from the model class.
 */
public abstract class ItemHandleImpl extends ModelObjectImpl implements ItemHandle {

	/**
	 * A plain field, not a model feature, so EcoreUtil.copy does not carry it. withOrigin sets it
	 * on derived objects instead.
	 */
	private Object origin;

	protected ItemHandleImpl(EClass eClass) {
		super(eClass);
	}

	public UUID getItemId() {
		return (UUID) eGet(RepositoryPackage.eINSTANCE.getItemHandle_ItemId());
	}

	public void setItemId(UUID value) {
		eSet(RepositoryPackage.eINSTANCE.getItemHandle_ItemId(), value);
	}

	public UUID getStateId() {
		return (UUID) eGet(RepositoryPackage.eINSTANCE.getItemHandle_StateId());
	}

	public void setStateId(UUID value) {
		eSet(RepositoryPackage.eINSTANCE.getItemHandle_StateId(), value);
	}

	public boolean hasStateId() {
		// A handle without a state id refers to the item as a whole, not to one of its states.
		return getStateId() != null;
	}

	public IItemType getItemType() {
		return ItemUtil.itemTypeFor(eClass());
	}

	public boolean hasFullState() {
		// A bare handle holds no state. ItemImpl overrides this and getFullState.
		return false;
	}

	public IItem getFullState() {
		return null;
	}

	public boolean sameItemId(IItemHandle other) {
		// Returns false when either item id is null, so two handles with no item id are never the
		// same item.
		return other != null && getItemId() != null && getItemId().equals(other.getItemId());
	}

	public boolean sameStateId(IItemHandle other) {
		// Returns false when either state id is null, so two item-only handles never count as the
		// same state.
		return other != null && getStateId() != null && getStateId().equals(other.getStateId());
	}

	public boolean isAuditable() {
		// The kind follows from the model class alone. These checks read no values.
		return RepositoryPackage.eINSTANCE.getAuditableHandle().isSuperTypeOf(eClass());
	}

	public boolean isSimple() {
		return RepositoryPackage.eINSTANCE.getSimpleItemHandle().isSuperTypeOf(eClass());
	}

	public boolean isUnmanaged() {
		return RepositoryPackage.eINSTANCE.getUnmanagedItemHandle().isSuperTypeOf(eClass());
	}

	public boolean isConfigurationAware() {
		// Only types that are ItemType instances can be configuration aware. Any other IItemType
		// answers false.
		IItemType type = getItemType();
		return type instanceof ItemType && ((ItemType) type).isConfigurationAware();
	}

	public Object getOrigin() {
		return origin;
	}

	/**
	 * Records what this handle was obtained from; handles and working copies made from it carry
	 * the same origin.
	 */
	public void setOrigin(Object origin) {
		this.origin = origin;
	}

	/**
	 * Gives a handle or copy made from this object the same origin.
	 */
	protected <T extends IItemHandle> T withOrigin(T derived) {
		// Handles of other implementations are returned unchanged, without an origin.
		if (derived instanceof ItemHandleImpl) {
			((ItemHandleImpl) derived).origin = origin;
		}
		return derived;
	}

	@Override
	public String toString() {
		// Gives, for example, Contributor[itemId=X, stateId=Y]. The state id part is left out when
		// it is null.
		StringBuilder sb = new StringBuilder(eClass().getName());
		sb.append("[itemId=").append(getItemId()); //$NON-NLS-1$
		if (hasStateId()) {
			sb.append(", stateId=").append(getStateId()); //$NON-NLS-1$
		}
		return sb.append(']').toString();
	}
}
