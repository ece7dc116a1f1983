package com.ibm.rational.datacollection.model.utils;

import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.ibm.rational.datacollection.model.ActionType;
import com.ibm.rational.datacollection.model.AuthType;
import com.ibm.rational.datacollection.model.DBType;
import com.ibm.rational.datacollection.model.DeliveryType;
import com.ibm.rational.datacollection.model.FilterType;
import com.ibm.rational.datacollection.model.RGType;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Reads the values of a mapping's RDF resources. Each method takes a null resource as one without
 * the property.
 */
public class RDFUtil {

	private RDFUtil() {
	}

	/**
	 * The text of the property's literal or the URI of its resource (the id of a blank node), or
	 * null.
	 */
	public static String getPropertyValue(Resource resource, Property property) {
		// With several values, the first is the one listProperties yields first.
		List<String> values = getPropertyValueList(resource, property);
		return values.isEmpty() ? null : values.get(0);
	}

	public static List<String> getPropertyValueList(Resource resource, Property property) {
		List<String> values = new ArrayList<String>();
		for (RDFNode node : getObjects(resource, property)) {
			// Literals give their lexical form, without datatype or language tag.
			if (node.isLiteral()) {
				values.add(node.asLiteral().getLexicalForm());
			} else if (node.isURIResource()) {
				values.add(node.asResource().getURI());
			} else {
				values.add(node.toString());
			}
		}
		return values;
	}

	/**
	 * The first resource the property names, or null.
	 */
	public static Resource getPropertyResource(Resource resource, Property property) {
		List<Resource> resources = getChildResources(resource, property);
		return resources.isEmpty() ? null : resources.get(0);
	}

	/**
	 * The resources the property names; literals are left out.
	 */
	public static List<Resource> getChildResources(Resource resource, Property property) {
		List<Resource> resources = new ArrayList<Resource>();
		for (RDFNode node : getObjects(resource, property)) {
			if (node.isResource()) {
				resources.add(node.asResource());
			}
		}
		return resources;
	}

	private static List<RDFNode> getObjects(Resource resource, Property property) {
		List<RDFNode> objects = new ArrayList<RDFNode>();
		if (resource != null) {
			StmtIterator statements = resource.listProperties(property);
			// The iterator is closed in finally, so it is released even when reading a statement
			// throws.
			try {
				while (statements.hasNext()) {
					objects.add(statements.next().getObject());
				}
			} finally {
				statements.close();
			}
		}
		return objects;
	}

	public static AuthType getAuthTypeFromString(String text) {
		return toEnum(AuthType.class, text);
	}

	public static RGType getRGTypeFromString(String text) {
		return toEnum(RGType.class, text);
	}

	public static DBType getDBTypeFromString(String text) {
		return toEnum(DBType.class, text);
	}

	public static DeliveryType getTableDeliveryTypeFromString(String text) {
		return toEnum(DeliveryType.class, text);
	}

	public static FilterType getFilterTypeFromString(String text) {
		return toEnum(FilterType.class, text);
	}

	public static ActionType getFilterActionFromString(String text) {
		return toEnum(ActionType.class, text);
	}

	/**
	 * The constant named by the text, in any case, or by the local name of a URI; null for null or
	 * an unknown name.
	 */
	private static <E extends Enum<E>> E toEnum(Class<E> type, String text) {
		if (text == null) {
			return null;
		}
		// Everything up to the last # is dropped, and the rest is trimmed and upper-cased; text
		// with no # is used whole. Locale.ENGLISH keeps the case mapping independent of the
		// default locale. Example: dcs#NotEqual gives NOTEQUAL. After that the match is exact.
		String name = text.substring(text.lastIndexOf('#') + 1).trim().toUpperCase(Locale.ENGLISH);
		for (E constant : type.getEnumConstants()) {
			if (constant.name().equals(name)) {
				return constant;
			}
		}
		return null;
	}
}
