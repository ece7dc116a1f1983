package com.ibm.team.repository.common.internal.validation;

import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.internal.util.ItemUtil;
import com.ibm.team.repository.common.model.RepositoryPackage;
import com.ibm.team.repository.common.util.NLS;

import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Iterator;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.emf.ecore.EAnnotation;
import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.EcorePackage;

/**
 * Checks the constraints every item keeps, whatever its type:
 * <ul>
 * <li>the item belongs to a read-access context: its context id is set;</li>
 * <li>no persistent string property of the item, or of an object it contains, is longer than its
 * maximum size, counted in UTF-8 bytes.</li>
 * </ul>
 * The maximum size of a string attribute is given by the detail {@link #DB_STRING_SIZE} of an
 * annotation with source {@link RepositoryPackage#eNS_URI} on the attribute: {@link #SMALL}
 * (the default, for attributes without it), {@link #MEDIUM} or {@link #LARGE}.
 */
public class GenericItemValidator implements IInternalItemValidator {

	private static final String PLUGIN_ID = "com.ibm.team.repository.common"; //$NON-NLS-1$

	/**
	 * Detail key of the annotation that gives the size class of a string attribute.
	 */
	public static final String DB_STRING_SIZE = "dbStringSize"; //$NON-NLS-1$

	/** At most 250 bytes; the size of string attributes without annotation. */
	public static final String SMALL = "SMALL"; //$NON-NLS-1$

	/** At most 32768 bytes. */
	public static final String MEDIUM = "MEDIUM"; //$NON-NLS-1$

	/** At most 1048576 bytes. */
	public static final String LARGE = "LARGE"; //$NON-NLS-1$

	/**
	 * Limits in UTF-8 bytes, not characters.
	 */
	private static final int SMALL_MAX_BYTES = 250;
	private static final int MEDIUM_MAX_BYTES = 32768;
	private static final int LARGE_MAX_BYTES = 1048576;

	public IStatus validateConstraints(IItem item) {
		return validateConstraints(item, null);
	}

	/**
	 * @param featureToIgnore a feature whose constraints are not checked, on the item or on the
	 *            objects it contains; null to check all
	 */
	public IStatus validateConstraints(IItem item, EStructuralFeature featureToIgnore) {
		EObject eItem = (EObject) item.getAdapter(EObject.class);
		// Has OK severity while no child is added, so an item that keeps every constraint gets an
		// OK status.
		MultiStatus result = new MultiStatus(PLUGIN_ID, 0,
				NLS.bind("{0} {1} breaks constraints of its properties:", eItem.eClass().getName(), item.getItemId()), null); //$NON-NLS-1$

		EStructuralFeature contextId = RepositoryPackage.eINSTANCE.getItem_ContextId();
		// Passing the context id feature as the feature to ignore skips this check.
		if (featureToIgnore != contextId && eItem.eGet(contextId) == null) {
			result.add(new Status(IStatus.ERROR, PLUGIN_ID, "The context id is not set"));  //$NON-NLS-1$
		}

		validateStrings(eItem, featureToIgnore, result);
		// The containment tree is walked at every depth; it does not yield the item itself, which
		// is why the item is checked on the line above.
		for (Iterator<EObject> it = eItem.eAllContents(); it.hasNext();) {
			validateStrings(it.next(), featureToIgnore, result);
		}
		return result;
	}

	private void validateStrings(EObject object, EStructuralFeature featureToIgnore, MultiStatus result) {
		EClass eClass = object.eClass();
		for (EAttribute attribute : eClass.getEAllAttributes()) {
			// Only String attributes that are stored and set are checked; an unset attribute,
			// holding its default, is not.
			if (attribute == featureToIgnore || attribute.getEAttributeType() != EcorePackage.Literals.ESTRING
					|| !ItemUtil.isPersistent(eClass, attribute) || !object.eIsSet(attribute)) {
				continue;
			}
			// An unknown size name throws here rather than adding a status, and only for an
			// attribute that is set.
			int maxBytes = maxBytes(attribute);
			Object value = object.eGet(attribute);
			if (attribute.isMany()) {
				// Each element of a many-valued attribute is checked on its own against the same
				// limit.
				for (Object element : (Collection<?>) value) {
					validateString(eClass, attribute, (String) element, maxBytes, result);
				}
			} else {
				validateString(eClass, attribute, (String) value, maxBytes, result);
			}
		}
	}

	private void validateString(EClass eClass, EAttribute attribute, String value, int maxBytes, MultiStatus result) {
		if (value == null) {
			return;
		}
		// Non-ASCII characters take more than one byte: 200 characters of 2 bytes each are 400
		// bytes, over the 250 of SMALL.
		int bytes = value.getBytes(StandardCharsets.UTF_8).length;
		if (bytes > maxBytes) {
			String message = NLS.bind("The value of {0}.{1} is {2} bytes long, more than its maximum of {3} bytes", //$NON-NLS-1$
					new Object[] { eClass.getName(), attribute.getName(), Integer.valueOf(bytes), Integer.valueOf(maxBytes) });
			// Its own status class, so imports can tell size errors from other errors.
			result.add(new StringSizeConstraintErrorStatus(PLUGIN_ID, message));
		}
	}

	private static int maxBytes(EAttribute attribute) {
		EAnnotation annotation = attribute.getEAnnotation(RepositoryPackage.eNS_URI);
		String size = annotation == null ? null : annotation.getDetails().get(DB_STRING_SIZE);
		// Without the annotation or the detail, the attribute is SMALL; the names must match
		// exactly, case included.
		if (size == null || SMALL.equals(size)) {
			return SMALL_MAX_BYTES;
		}
		if (MEDIUM.equals(size)) {
			return MEDIUM_MAX_BYTES;
		}
		if (LARGE.equals(size)) {
			return LARGE_MAX_BYTES;
		}
		throw new IllegalStateException(NLS.bind("Unknown string size {0} of {1}.{2}", //$NON-NLS-1$
				new Object[] { size, attribute.getEContainingClass().getName(), attribute.getName() }));
	}
}
