package com.ibm.team.repository.service.internal.util;

import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.internal.util.ItemUtil;
import com.ibm.team.repository.common.model.Item;
import com.ibm.team.repository.common.model.RepositoryPackage;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.internal.IComponentMetadataProviderManagerService;
import com.ibm.team.repository.service.internal.rdbmap.FeatureMap;
import com.ibm.team.repository.service.internal.rdbmap.ItemTableMap;
import com.ibm.team.repository.service.mapping.IJPIMappingService;
import com.ibm.team.repository.service.mapping.IRepositoryItemURLRewriter;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;
import org.eclipse.emf.common.util.TreeIterator;
import org.eclipse.emf.ecore.EAnnotation;
import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EObject;

/**
 * Rewrites the URLs an item holds: the string attributes marked as holding URLs (see
 * {@link FeatureMap#URL}), in the item and the objects it contains. A saved item keeps the
 * permanent form of each URL (its JPI); a fetched item is given the URLs by which the JPIs are
 * reached now.
 */
public final class ItemURLRewriter {

	private static final String REWRITER_EXTENSION_POINT = "com.ibm.team.repository.service.itemURLRewriter"; //$NON-NLS-1$

	/**
	 * Null until the first call of getTypeRewriters, which fills it under the class lock.
	 */
	private static Map<String, IRepositoryItemURLRewriter<?>> typeRewriters;

	private ItemURLRewriter() {
	}

	/**
	 * Rewrites the URLs of an item about to be saved into JPIs and, with a connection, records in
	 * the queryable URL mappings each JPI with the URL it was given as, unless recorded already.
	 *
	 * @param toJPI whether to rewrite URLs into JPIs (for a save); if not, JPIs into URLs
	 * @param connection the connection of the save, or null to record no mappings
	 */
	public static void rewriteItemAndPopulateQueryableJPIMapping(Item item, IJPIMappingService mappingService, boolean toJPI,
			IComponentMetadataProviderManagerService cmpms, Connection connection) throws TeamRepositoryException {
		Map<String, String> jpisToUrls = rewrite(item, mappingService, toJPI);
		// Mappings are written only for a save with a connection that met at least one URL value.
		// A fetch never writes.
		if (toJPI && connection != null && !jpisToUrls.isEmpty()) {
			// Table and column names come from the repository's schema map, so the SQL uses the
			// names the database was made with.
			ItemTableMap mappingTable = cmpms.getProviderForPackage(RepositoryPackage.eNS_URI).getSchemaMap().getTableMap(RepositoryPackage.eINSTANCE.getJPIMapping());
			String table = mappingTable.getQualifiedName();
			String jpiColumn = mappingTable.getFeatureMap(RepositoryPackage.eINSTANCE.getJPIMapping_Jpi()).getFirstAttributeColumn().getDbName();
			String urlColumn = mappingTable.getFeatureMap(RepositoryPackage.eINSTANCE.getJPIMapping_Url()).getFirstAttributeColumn().getDbName();
			recordMappings(connection, table, jpiColumn, urlColumn, jpisToUrls);
		}
	}

	/**
	 * Rewrites the JPIs of a fetched item into the URLs they are reached by now.
	 */
	public static void rewriteItemOnFetch(Item item, IJPIMappingService mappingService) throws TeamRepositoryException {
		rewrite(item, mappingService, false);
	}

	/**
	 * @return the JPIs written, with the URL each was rewritten from
	 */
	@SuppressWarnings("unchecked")
	private static Map<String, String> rewrite(Item item, IJPIMappingService mappingService, boolean toJPI) throws TeamRepositoryException {
		Map<String, String> rewritten = new LinkedHashMap<String, String>();
		EObject root = (EObject) item;
		// eAllContents does not include the root, so the root is rewritten on its own, first.
		rewriteObject(root, mappingService, toJPI, rewritten);
		for (TreeIterator<EObject> contents = root.eAllContents(); contents.hasNext();) {
			rewriteObject(contents.next(), mappingService, toJPI, rewritten);
		}
		// The type rewriter runs after the generic pass, so it sees URL attributes already
		// rewritten.
		IRepositoryItemURLRewriter<Object> typeRewriter = (IRepositoryItemURLRewriter<Object>) getTypeRewriters().get(ItemUtil.typeToName(item.getItemType()));
		if (typeRewriter != null) {
			if (toJPI) {
				typeRewriter.rewriteItemOnSave(mappingService, item);
			} else {
				typeRewriter.rewriteItemOnFetch(mappingService, item);
			}
		}
		return rewritten;
	}

	/**
	 * The rewriters plugin.xml declares, by the qualified name of the item type each rewrites.
	 */
	private static synchronized Map<String, IRepositoryItemURLRewriter<?>> getTypeRewriters() throws TeamRepositoryException {
		if (typeRewriters == null) {
			Map<String, IRepositoryItemURLRewriter<?>> rewriters = new HashMap<String, IRepositoryItemURLRewriter<?>>();
			IExtensionRegistry registry = Platform.getExtensionRegistry();
			if (registry == null) {
				// Not cached, so a later call looks for the extension registry again.
				return rewriters;
			}
			for (IConfigurationElement element : registry.getConfigurationElementsFor(REWRITER_EXTENSION_POINT)) {
				try {
					// Of two elements for the same itemType, the later one wins.
					rewriters.put(element.getAttribute("itemType"), (IRepositoryItemURLRewriter<?>) element.createExecutableExtension("class")); //$NON-NLS-1$ //$NON-NLS-2$
				} catch (CoreException e) {
					// One extension that cannot be made fails the whole load. Nothing is cached,
					// so the next call tries again.
					throw new TeamRepositoryException(NLS.bind("Could not create the URL rewriter {0}", element.getAttribute("class")), e); //$NON-NLS-1$ //$NON-NLS-2$
				}
			}
			typeRewriters = rewriters;
		}
		return typeRewriters;
	}

	@SuppressWarnings("unchecked")
	private static void rewriteObject(EObject object, IJPIMappingService mappingService, boolean toJPI, Map<String, String> rewritten) throws TeamRepositoryException {
		for (EAttribute attribute : object.eClass().getEAllAttributes()) {
			// Unset attributes are skipped, so a default value is never written back as a set one.
			if (!isUrlAttribute(attribute) || !object.eIsSet(attribute)) {
				continue;
			}
			if (attribute.isMany()) {
				List<Object> values = (List<Object>) object.eGet(attribute);
				List<Object> mapped = new ArrayList<Object>(values.size());
				boolean changed = false;
				for (Object value : values) {
					String newValue = map((String) value, mappingService, toJPI, rewritten);
					// map returns the same instance for an unchanged value, so != detects a
					// change. An unchanged list is left untouched.
					changed |= newValue != value;
					mapped.add(newValue);
				}
				if (changed) {
					// Cleared and refilled in place, so the item keeps its own list object.
					values.clear();
					values.addAll(mapped);
				}
			} else {
				String value = (String) object.eGet(attribute);
				String newValue = map(value, mappingService, toJPI, rewritten);
				if (newValue != value) {
					// Set only on a change, so an unchanged attribute is left alone.
					object.eSet(attribute, newValue);
				}
			}
		}
	}

	/**
	 * @return the mapped value, or the same string if it does not change
	 */
	private static String map(String value, IJPIMappingService mappingService, boolean toJPI, Map<String, String> rewritten) throws TeamRepositoryException {
		if (value == null) {
			return null;
		}
		String newValue = toJPI ? mappingService.urlToJpi(value) : mappingService.jpiToUrl(value);
		if (toJPI) {
			// Every value is recorded, even one the mapping left as it was. Keyed by JPI, so of
			// two URLs with the same JPI the last one is kept.
			rewritten.put(newValue, value);
		}
		// Returns the caller's own instance when equal, which is what lets rewriteObject detect a
		// change by identity.
		return value.equals(newValue) ? value : newValue;
	}

	private static boolean isUrlAttribute(EAttribute attribute) {
		// Only stored string attributes can hold URLs.
		if (attribute.isTransient() || attribute.getEAttributeType().getInstanceClass() != String.class) {
			return false;
		}
		EAnnotation annotation = attribute.getEAnnotation(RepositoryPackage.eNS_URI);
		// parseBoolean accepts "true" in any case. A missing detail counts as false.
		return annotation != null && Boolean.parseBoolean(annotation.getDetails().get(FeatureMap.URL));
	}

	private static void recordMappings(Connection connection, String table, String jpiColumn, String urlColumn, Map<String, String> jpisToUrls) throws TeamRepositoryException {
		// Names from the schema map are joined into the SQL; the JPI and URL are bound as
		// parameters.
		String select = "SELECT 1 FROM " + table + " WHERE " + jpiColumn + " = ? AND " + urlColumn + " = ?"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		String insert = "INSERT INTO " + table + " (" + jpiColumn + ", " + urlColumn + ") VALUES (?, ?)"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		try {
			PreparedStatement query = connection.prepareStatement(select);
			PreparedStatement update = connection.prepareStatement(insert);
			try {
				for (Map.Entry<String, String> mapping : jpisToUrls.entrySet()) {
					query.setString(1, mapping.getKey());
					query.setString(2, mapping.getValue());
					// The pair is checked first, so a pair already recorded is not inserted again.
					// One JPI may still have rows for several URLs.
					ResultSet rs = query.executeQuery();
					boolean recorded;
					try {
						recorded = rs.next();
					} finally {
						rs.close();
					}
					if (!recorded) {
						update.setString(1, mapping.getKey());
						update.setString(2, mapping.getValue());
						update.executeUpdate();
					}
				}
			} finally {
				query.close();
				update.close();
			}
		} catch (SQLException e) {
			throw new InternalRepositoryException(NLS.bind("Failed to record the URL mappings in {0}", table), e); //$NON-NLS-1$
		}
	}
}
