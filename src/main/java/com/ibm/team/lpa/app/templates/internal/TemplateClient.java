/*
 * Lists, reads, stores and deletes templates. Stored ones live in the storage service's
 * "templates" area, are fetched by resource name and are parsed through read. Permanent and hidden
 * ids are read from classpath XML by getShippedTemplate, with their texts localized when a
 * properties file sits beside the XML. A missing storage area counts as no stored templates when
 * reading or deleting, and createTemplate makes the area on the first store. Every parse failure
 * reaches the caller as TeamRepositoryException.
 */
package com.ibm.team.lpa.app.templates.internal;

import com.ibm.team.jfs.sdk.common.JfsException;
import com.ibm.team.jfs.sdk.common.ResourceGoneException;
import com.ibm.team.jfs.sdk.common.ResourceNotFoundException;
import com.ibm.team.jfs.sdk.common.StorageAreaNotFoundException;
import com.ibm.team.jfs.sdk.storage.IResource;
import com.ibm.team.jfs.sdk.storage.IStorageArea;
import com.ibm.team.jfs.sdk.storage.IStorageService;
import com.ibm.team.jfs.sdk.storage.ResourceFilter;
import com.ibm.team.jfs.sdk.storage.internal.StorageArea;
import com.ibm.team.lpa.common.services.internal.LpaResourceService;
import com.ibm.team.lpa.common.util.XmlUtil;
import com.ibm.team.repository.common.TeamRepositoryException;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.w3c.dom.Document;

/**
 * The templates: the stored ones, resources of the JFS storage area "templates" named by their ids,
 * and the permanent and hidden ones shipped on the classpath.
 */
public class TemplateClient {

	public static final String STORAGE_AREA = "templates"; //$NON-NLS-1$

	/**
	 * Looked up anew on each call, so every method uses whatever storage service the resource
	 * service returns at that moment.
	 */
	private static IStorageService storage() {
		return LpaResourceService.getInstance().getService(IStorageService.class);
	}

	/**
	 * The stored templates and, when asked, the permanent ones in the locale.
	 */
	public List<Template> getTemplates(Locale locale, boolean includePermanent) throws JfsException, TeamRepositoryException {
		final List<String> names = new ArrayList<String>();
		try {
			// Each found resource name is appended to names; if the area does not exist yet the
			// list stays empty and only permanent templates can be returned.
			storage().findResources(STORAGE_AREA, new ResourceFilter(), names::add);
		} catch (StorageAreaNotFoundException e) {
			// no template stored yet
		}
		List<Template> templates = new ArrayList<Template>();
		for (String name : names) {
			// Each name is fetched again for its content; one stored document that is not a valid
			// template makes the whole listing fail with TeamRepositoryException.
			templates.add(read(storage().fetch(STORAGE_AREA, name).getContent()));
		}
		if (includePermanent) {
			// Permanent templates follow the stored ones, so one stored template with
			// includePermanent true gives a list of two.
			for (String id : Template.PERMANENT_TEMPLATES)
				templates.add(getShippedTemplate(id, locale));
		}
		return templates;
	}

	/**
	 * The template of the id, or null if there is none.
	 */
	public Template getTemplate(String id, Locale locale) throws JfsException, TeamRepositoryException {
		// Shipped ids are checked first, so a stored resource named like a permanent or hidden id
		// is never returned here.
		if (Arrays.asList(Template.PERMANENT_TEMPLATES).contains(id) || Arrays.asList(Template.HIDDEN_TEMPLATES).contains(id))
			return getShippedTemplate(id, locale);
		try {
			// A missing resource, a deleted one and an area never created all give null rather
			// than an exception.
			return read(storage().fetch(STORAGE_AREA, id).getContent());
		} catch (ResourceNotFoundException e) {
			return null;
		} catch (ResourceGoneException e) {
			return null;
		} catch (StorageAreaNotFoundException e) {
			return null;
		}
	}

	public void createTemplate(Template template) throws JfsException {
		IResource resource;
		try {
			resource = storage().newResource(STORAGE_AREA, template.getResourceName());
			save(resource, template);
		} catch (StorageAreaNotFoundException e) {
			// On the first store the area does not exist yet: it is created with an RDF/XML
			// description using no indexer and no history mode, saved, and then the resource is
			// created again and saved.
			IStorageArea area = storage().newStorageArea(STORAGE_AREA);
			byte[] description = StorageArea.toRDFXml(null, IStorageArea.Indexer.NONE, IStorageArea.HistoryMode.NONE, null).getBytes();
			area.setContentType("application/rdf+xml"); //$NON-NLS-1$
			area.setContent(new ByteArrayInputStream(description));
			storage().save(area);
			save(storage().newResource(STORAGE_AREA, template.getResourceName()), template);
		}
	}

	/**
	 * Deletes the stored template of the name; there may be none.
	 */
	public void deleteTemplate(String name) throws JfsException {
		try {
			// Fetches first because delete takes the resource itself; each of the three not-found
			// cases leaves nothing to delete.
			storage().delete(storage().fetch(STORAGE_AREA, name));
		} catch (ResourceNotFoundException e) {
			// nothing to delete
		} catch (ResourceGoneException e) {
			// nothing to delete
		} catch (StorageAreaNotFoundException e) {
			// nothing to delete
		}
	}

	private Template getShippedTemplate(String id, Locale locale) throws TeamRepositoryException {
		try {
			// The path is the templates directory plus the id plus ".xml", so
			// "blank-lifecycle-project" is read from blank-lifecycle-project.xml there.
			Document document = XmlUtil.parse(getClass().getResourceAsStream(Template.getFilesystemPath(id)));
			// NLS keys are replaced for the locale only when a matching .properties file exists;
			// otherwise the texts stay as written.
			if (getClass().getResource(Template.getPropertiesPath(id)) != null)
				XmlUtil.convertNLSKeys(document, this, id, locale, Template.getFilesystemDir(id));
			return Template.create(document);
		} catch (Exception e) {
			throw new TeamRepositoryException(e);
		}
	}

	private static Template read(InputStream content) throws TeamRepositoryException {
		try {
			return Template.create(XmlUtil.parse(content));
		} catch (Exception e) {
			throw new TeamRepositoryException(e);
		}
	}

	private static void save(IResource resource, Template template) throws JfsException {
		// The encoding matches the bytes that getContentString reads back as UTF-8.
		resource.setContentType("application/xml"); //$NON-NLS-1$
		resource.setCharacterEncoding("UTF-8"); //$NON-NLS-1$
		resource.setContent(template.getContentInputStream());
		storage().save(resource);
	}
}
