package com.ibm.team.reports.service.rest.internal.util;

import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.IType;
import com.ibm.team.repository.common.internal.util.ItemUtil;
import com.ibm.team.repository.common.model.RepositoryPackage;

import java.math.BigDecimal;
import java.text.ParseException;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.format.DateTimeParseException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EClassifier;
import org.eclipse.emf.ecore.EDataType;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.EcoreFactory;
import org.eclipse.emf.ecore.EcorePackage;

/**
 * Maps the repository's model to the reportable resource types: types by qualified name
 * (namespace '.' name), XML schema types of attributes, dates as text.
 */
public class ResourceUtil {

	/**
	 * The extension properties an item state may carry (see {@link IItemType#allowsStateExtensions()}).
	 */
	public static final EReference ITEM_STRING_EXTENSIONS = extension("stringExtensions"); //$NON-NLS-1$
	public static final EReference ITEM_INT_EXTENSIONS = extension("intExtensions"); //$NON-NLS-1$
	public static final EReference ITEM_BOOLEAN_EXTENSIONS = extension("booleanExtensions"); //$NON-NLS-1$
	public static final EReference ITEM_TIMESTAMP_EXTENSIONS = extension("timestampExtensions"); //$NON-NLS-1$
	public static final EReference ITEM_LONG_EXTENSIONS = extension("longExtensions"); //$NON-NLS-1$
	public static final EReference ITEM_MEDIUM_STRING_EXTENSIONS = extension("mediumStringExtensions"); //$NON-NLS-1$
	public static final EReference ITEM_LARGE_STRING_EXTENSIONS = extension("largeStringExtensions"); //$NON-NLS-1$
	public static final EReference ITEM_BIG_DECIMAL_EXTENSIONS = extension("bigDecimalExtensions"); //$NON-NLS-1$

	public static final List<EReference> EXTENSIONS_FEATURES = Collections.unmodifiableList(Arrays.asList(ITEM_STRING_EXTENSIONS,
			ITEM_INT_EXTENSIONS, ITEM_BOOLEAN_EXTENSIONS, ITEM_TIMESTAMP_EXTENSIONS, ITEM_LONG_EXTENSIONS,
			ITEM_MEDIUM_STRING_EXTENSIONS, ITEM_LARGE_STRING_EXTENSIONS, ITEM_BIG_DECIMAL_EXTENSIONS));

	/**
	 * Stand-alone containment references of any EObject type, unbounded and in no class;
	 * isExtension matches exactly these instances, by identity.
	 */
	private static EReference extension(String name) {
		EReference reference = EcoreFactory.eINSTANCE.createEReference();
		reference.setName(name);
		reference.setEType(EcorePackage.Literals.EOBJECT);
		reference.setContainment(true);
		reference.setUpperBound(EReference.UNBOUNDED_MULTIPLICITY);
		return reference;
	}

	public static String getQualifiedName(IType type) {
		return ItemUtil.typeToName(type);
	}

	public static String getQualifiedName(EClassifier classifier) {
		// A class Contributor of package com.ibm.team.repository gives
		// com.ibm.team.repository.Contributor.
		return classifier.getEPackage().getNsURI() + '.' + classifier.getName();
	}

	/**
	 * The item type of an item class, a type of another concrete class, or null for an abstract
	 * class.
	 */
	public static IType getType(EClass eClass) {
		// A handle class is read as its item class, so a handle and its item give the same type.
		final EClass actual = getActualClass(eClass);
		IItemType itemType = IItemType.IRegistry.INSTANCE.getItemType(actual.getName(), actual.getEPackage().getNsURI());
		if (itemType != null) {
			return itemType;
		}
		// Abstract classes, and handle classes no item type is registered for, have no type.
		if (actual.isAbstract() || RepositoryPackage.eINSTANCE.getItemHandle().isSuperTypeOf(actual)) {
			return null;
		}
		// Other concrete classes get a type named by their class, registered nowhere.
		return new IType() {
			public String getName() {
				return actual.getName();
			}

			public String getNamespaceURI() {
				return actual.getEPackage().getNsURI();
			}
		};
	}

	/**
	 * The type of a qualified name, or null.
	 */
	public static IType getType(String qualifiedName) {
		EClass eClass = getEClass(qualifiedName);
		return eClass == null ? null : getType(eClass);
	}

	/**
	 * The XML schema type of an attribute's values, or null if there is none.
	 */
	public static String getType(EDataType dataType) {
		Class<?> c = dataType.getInstanceClass();
		if (c == null) {
			return null;
		}
		// UUIDs are reported as their text.
		if (c == String.class || c == com.ibm.team.repository.common.UUID.class) {
			return "xs:string"; //$NON-NLS-1$
		}
		// Subclasses of Date, such as java.sql.Timestamp, are dateTime too.
		if (Date.class.isAssignableFrom(c)) {
			return "xs:dateTime"; //$NON-NLS-1$
		}
		if (c == boolean.class || c == Boolean.class) {
			return "xs:boolean"; //$NON-NLS-1$
		}
		// Shorts widen to integer; byte and char fall through to no type.
		if (c == int.class || c == Integer.class || c == short.class || c == Short.class) {
			return "xs:integer"; //$NON-NLS-1$
		}
		if (c == long.class || c == Long.class) {
			return "xs:long"; //$NON-NLS-1$
		}
		if (c == float.class || c == Float.class) {
			return "xs:float"; //$NON-NLS-1$
		}
		if (c == double.class || c == Double.class) {
			return "xs:double"; //$NON-NLS-1$
		}
		if (c == BigDecimal.class) {
			return "xs:decimal"; //$NON-NLS-1$
		}
		return null;
	}

	public static EClass getEClass(IType type) {
		return getEClass(getQualifiedName(type));
	}

	private static EClass getEClass(String qualifiedName) {
		// The last dot splits namespace from name, so the namespace may hold dots: a.b.C gives
		// package a.b and class C. A name with no dot has no class.
		int dot = qualifiedName.lastIndexOf('.');
		if (dot < 0) {
			return null;
		}
		EPackage ePackage = EPackage.Registry.INSTANCE.getEPackage(qualifiedName.substring(0, dot));
		EClassifier classifier = ePackage == null ? null : ePackage.getEClassifier(qualifiedName.substring(dot + 1));
		// Data types and enums of that name are not classes and give null.
		return classifier instanceof EClass ? (EClass) classifier : null;
	}

	/**
	 * The item class of a handle class; any other class as it is.
	 */
	public static EClass getActualClass(EClass eClass) {
		return RepositoryPackage.itemClassFor(eClass);
	}

	/**
	 * Types of the repository's own bookkeeping, which have no Java interface, are hidden.
	 */
	public static boolean isHidden(IType type) {
		EClass eClass = getEClass(type);
		return eClass != null && eClass.getInstanceClass() == null;
	}

	public static boolean isPersistent(EStructuralFeature feature) {
		return !feature.isTransient() && !feature.isDerived();
	}

	public static boolean isExtension(EReference reference) {
		return EXTENSIONS_FEATURES.contains(reference);
	}

	/**
	 * The property that names an item in its URL: the id attribute of its class, or null.
	 */
	public static String getIdProperty(IItemType type) {
		EClass eClass = getEClass(type);
		EAttribute id = eClass == null ? null : eClass.getEIDAttribute();
		return id == null ? null : id.getName();
	}

	public static String lowerFirstChar(String string) {
		// Null and empty come back as they are.
		if (string == null || string.length() == 0) {
			return string;
		}
		// WorkItem becomes workItem.
		return Character.toLowerCase(string.charAt(0)) + string.substring(1);
	}

	/**
	 * The date as XML schema dateTime in UTC, to the millisecond.
	 */
	public static String dateToString(Date date) {
		// Fraction digits appear only when nonzero: a whole second ends in 05Z, not 05.000Z.
		return Instant.ofEpochMilli(date.getTime()).toString();
	}

	/**
	 * Reads an XML schema dateTime with a zone.
	 */
	public static Date stringToDate(String text) throws ParseException {
		try {
			// Surrounding spaces are trimmed; text with no offset fails to parse.
			return Date.from(OffsetDateTime.parse(text.trim()).toInstant());
		} catch (DateTimeParseException e) {
			// The index where parsing failed is kept.
			throw new ParseException(e.getMessage(), e.getErrorIndex());
		}
	}
}
