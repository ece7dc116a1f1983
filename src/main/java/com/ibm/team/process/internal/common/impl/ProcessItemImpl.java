package com.ibm.team.process.internal.common.impl;

import com.ibm.team.process.common.IDescription;
import com.ibm.team.process.common.IProcessItem;
import com.ibm.team.process.internal.common.ProcessPackage;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.model.impl.AuditableImpl;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.emf.common.util.EMap;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.util.EcoreUtil;

/**
 * The base of the process items. A process item refers to other items by handle only: an item
 * given where a handle is kept is replaced by a handle to it, so that only its id is stored.
 */
public abstract class ProcessItemImpl extends AuditableImpl implements IProcessItem {

	protected ProcessItemImpl(EClass eClass) {
		super(eClass);
	}

	public String getName() {
		return (String) eGet(ProcessPackage.eINSTANCE.getProcessItem_Name());
	}

	public void setName(String value) {
		eSet(ProcessPackage.eINSTANCE.getProcessItem_Name(), value);
	}

	public String getLabel() {
		return (String) eGet(ProcessPackage.eINSTANCE.getProcessItem_Label());
	}

	public void setLabel(String value) {
		eSet(ProcessPackage.eINSTANCE.getProcessItem_Label(), value);
	}

	public boolean isArchived() {
		return ((Boolean) eGet(ProcessPackage.eINSTANCE.getProcessItem_Archived())).booleanValue();
	}

	public void setArchived(boolean value) {
		eSet(ProcessPackage.eINSTANCE.getProcessItem_Archived(), Boolean.valueOf(value));
	}

	public IDescription getDescription() {
		IDescription description = (IDescription) eGet(ProcessPackage.eINSTANCE.getProcessItem_Description());
		// Without a stored description a new empty one is returned.
		if (description == null) {
			// A state saved without a description reads as an empty one, as callers compare them.
			description = (IDescription) EcoreUtil.create(ProcessPackage.eINSTANCE.getProcessDescription());
			// An immutable state gets a new, unstored description on each call, so changes made to
			// it are not kept.
			if (!isImmutable()) {
				eSet(ProcessPackage.eINSTANCE.getProcessItem_Description(), description);
			}
		}
		return description;
	}

	/**
	 * The handle to keep for a handle or an item: a handle as it is, for an item a new handle to it.
	 */
	@SuppressWarnings("unchecked")
	static <T extends IItemHandle> T handle(T value) {
		// Null passes through, and a value without full state is already a handle.
		if (value == null || !value.hasFullState()) {
			return value;
		}
		// The new handle has the item's type and item id.
		return (T) value.getItemType().createItemHandle(value.getItemId(), null);
	}

	/**
	 * Adds a handle to a list of handles, unless the list holds one to the same item.
	 */
	@SuppressWarnings("unchecked")
	protected void addHandle(EReference reference, IItemHandle value) {
		// Duplicates are found by item id before the value is turned into a handle; the value must
		// not be null.
		List<Object> values = (List<Object>) eGet(reference);
		for (Object existing : values) {
			if (value.sameItemId((IItemHandle) existing)) {
				return;
			}
		}
		values.add(handle(value));
	}

	/**
	 * Replaces the handles of a list of handles.
	 */
	@SuppressWarnings("unchecked")
	protected void setHandles(EReference reference, IItemHandle[] values) {
		((List<Object>) eGet(reference)).clear();
		for (IItemHandle value : values) {
			addHandle(reference, value);
		}
	}

	/**
	 * Removes the handles to the item from a list of handles.
	 */
	protected void removeHandle(EReference reference, IItemHandle value) {
		// Removing through the iterator lets every matching handle go in one pass without a
		// concurrent modification error.
		for (Iterator<?> it = ((List<?>) eGet(reference)).iterator(); it.hasNext();) {
			if (value.sameItemId((IItemHandle) it.next())) {
				it.remove();
			}
		}
	}

	/**
	 * The map a map property holds: changeable, unless this item is immutable.
	 */
	protected Map map(EReference reference) {
		Object entries = eGet(reference);
		// An EMap gives a live view, so changes through the result are stored in this item.
		if (entries instanceof EMap) {
			return ((EMap<?, ?>) entries).map();
		}
		// Otherwise a copy in list order; with a repeated key the later entry wins.
		Map<Object, Object> map = new LinkedHashMap<Object, Object>();
		for (Object each : (List<?>) entries) {
			Map.Entry<?, ?> entry = (Map.Entry<?, ?>) each;
			map.put(entry.getKey(), entry.getValue());
		}
		return Collections.unmodifiableMap(map);
	}
}
