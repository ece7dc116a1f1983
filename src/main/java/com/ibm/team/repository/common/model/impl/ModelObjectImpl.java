package com.ibm.team.repository.common.model.impl;

import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.util.NLS;

import java.util.Iterator;
import java.util.List;

import org.eclipse.emf.common.notify.NotificationChain;
import org.eclipse.emf.common.util.TreeIterator;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.impl.DynamicEObjectImpl;
import org.eclipse.emf.ecore.util.EcoreEList;

/**
 * The base of the model's objects. Every value is kept in EMF's reflective store, so each feature
 * is read and written with eGet and eSet. An object made immutable refuses changes to its
 * features, to its lists, and to its place in a containment tree.
 */
public class ModelObjectImpl extends DynamicEObjectImpl {

	/**
	 * Rough sizes in bytes used by size(): a 16-byte header per object and 8 bytes per reference.
	 */
	private static final long OBJECT_OVERHEAD = 16;
	private static final long REFERENCE_SIZE = 8;

	/**
	 * This flag only changes one way: nothing here sets it back to false.
	 */
	private boolean immutable;

	public ModelObjectImpl(EClass eClass) {
		super(eClass);
	}

	public boolean isImmutable() {
		return immutable;
	}

	/**
	 * This sets the flag on this object only; contained objects stay changeable until protect()
	 * runs.
	 */
	public void makeImmutable() {
		immutable = true;
	}

	/**
	 * Makes every object contained in this one, at any depth, immutable.
	 */
	public void protect() {
		// eAllContents leaves out this object itself, so its own flag is unchanged; contents that
		// are not ModelObjectImpl stay changeable.
		for (TreeIterator<EObject> contents = eAllContents(); contents.hasNext();) {
			EObject contained = contents.next();
			if (contained instanceof ModelObjectImpl) {
				((ModelObjectImpl) contained).makeImmutable();
			}
		}
	}

	/**
	 * A null feature stands for a change of container, coming from eInverseAdd or eInverseRemove.
	 */
	private void checkChangeable(EStructuralFeature feature) {
		if (immutable) {
			throw new IllegalStateException(NLS.bind("Cannot change {0} of an immutable {1}", //$NON-NLS-1$
					feature == null ? "the container" : feature.getName(), eClass().getName())); //$NON-NLS-1$
		}
	}

	@Override
	public void eSet(int featureID, Object newValue) {
		// The check runs before super.eSet, so a refused change leaves the value as it was; eSet
		// by feature also ends here.
		checkChangeable(eClass().getEStructuralFeature(featureID));
		super.eSet(featureID, newValue);
	}

	@Override
	public void eUnset(int featureID) {
		// Unsetting is refused like setting, so an immutable object cannot be reset to its
		// defaults.
		checkChangeable(eClass().getEStructuralFeature(featureID));
		super.eUnset(featureID);
	}

	/**
	 * The lists of an immutable object are handed out as unmodifiable snapshots.
	 */
	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		// Each call copies the list, so two calls return different objects, and writes to the copy
		// throw UnsupportedOperationException; values that are not lists are returned as they are.
		Object value = super.eGet(featureID, resolve, coreType);
		if (immutable && value instanceof List) {
			List<?> list = (List<?>) value;
			return new EcoreEList.UnmodifiableEList<Object>(this, eClass().getEStructuralFeature(featureID), list.size(), list.toArray());
		}
		return value;
	}

	/**
	 * Called when this object is put into a container or gains an opposite.
	 */
	@Override
	public NotificationChain eInverseAdd(InternalEObject otherEnd, int featureID, Class<?> baseClass, NotificationChain msgs) {
		// The check runs before super, so a refused add leaves containers and opposites untouched.
		checkChangeable(null);
		return super.eInverseAdd(otherEnd, featureID, baseClass, msgs);
	}

	/**
	 * Called when an object is taken out of this one.
	 */
	@Override
	public NotificationChain eInverseRemove(InternalEObject otherEnd, int featureID, Class<?> baseClass, NotificationChain msgs) {
		// The check runs before super, so a refused removal leaves this object's contents as they
		// were.
		checkChangeable(null);
		return super.eInverseRemove(otherEnd, featureID, baseClass, msgs);
	}

	public Object getAdapter(Class adapter) {
		// A null adapter throws NullPointerException; this object is returned only if it already
		// implements the type.
		return adapter.isInstance(this) ? this : null;
	}

	/**
	 * An estimate of the memory taken by this object and its contained objects, in bytes.
	 */
	public long size() {
		// Example: a class with 3 features, only one set, to the String "abc": 16 + 8*3 = 40, plus
		// 2*16 + 2*3 = 38 for the string, 78 in all.
		long size = OBJECT_OVERHEAD + REFERENCE_SIZE * eClass().getFeatureCount();
		for (EStructuralFeature feature : eClass().getEAllStructuralFeatures()) {
			// An unset feature costs only its 8-byte slot counted above.
			if (!eIsSet(feature)) {
				continue;
			}
			boolean contained = feature instanceof EReference && ((EReference) feature).isContainment();
			Object value = eGet(feature);
			if (value instanceof List) {
				List<?> list = (List<?>) value;
				// A list adds its own header and one slot per element: two contained objects of 40
				// each give 16 + 8*2 + 40 + 40 = 112.
				size += OBJECT_OVERHEAD + REFERENCE_SIZE * list.size();
				for (Iterator<?> it = list.iterator(); it.hasNext();) {
					size += sizeOf(it.next(), contained);
				}
			} else {
				size += sizeOf(value, contained);
			}
		}
		return size;
	}

	private static long sizeOf(Object value, boolean contained) {
		if (value == null) {
			return 0;
		}
		if (value instanceof EObject) {
			// objects held by reference only belong to someone else
			if (!contained) {
				return 0;
			}
			// Contained model objects are counted in full through their own size(); other
			// contained EObjects count only a header. Containment forms a tree, so the recursion
			// ends.
			return value instanceof ModelObjectImpl ? ((ModelObjectImpl) value).size() : OBJECT_OVERHEAD;
		}
		if (value instanceof String) {
			return stringSize((String) value);
		}
		if (value instanceof UUID) {
			return OBJECT_OVERHEAD + REFERENCE_SIZE + stringSize(((UUID) value).getUuidValue());
		}
		// Any other value, such as a boxed number, a Boolean or a Timestamp, counts as 24 bytes.
		return OBJECT_OVERHEAD + 8;
	}

	private static long stringSize(String value) {
		// Two headers plus 2 bytes per char: "abc" gives 32 + 6 = 38.
		return 2 * OBJECT_OVERHEAD + 2L * value.length();
	}
}
