/*
 * Produces a consumer project area's effective process XML. mergeConsumerWithProvider fetches the
 * area's local provider and picks each side's compiled specification. It passes both to
 * mergeConfigurationData, which parses them with DOM, moves every configuration-data-delta into
 * the provider document, and serialises that document to a string. Nothing is saved, and the
 * stored contents are left unchanged.
 */
package com.ibm.team.process.internal.service.merge;

import com.ibm.team.process.common.IProcessContainer;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.internal.common.ProjectArea;
import com.ibm.team.process.internal.service.rest.IServiceContext;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.IContentService;
import com.ibm.team.repository.service.IRepositoryItemService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Merges a consumer's configuration-data-delta elements into its provider's specification: each
 * delta replaces the provider's configuration-data of the same id, or is added to the provider's
 * data when it has none of that id.
 */
public class ProcessSpecificationMerger {

	private static final String SPECIFICATION_KEY = "com.ibm.team.internal.process.compiled.xml"; //$NON-NLS-1$
	private static final String SPECIFICATION_40_KEY = "com.ibm.team.internal.process.40.compiled.xml"; //$NON-NLS-1$

	private final IServiceContext fServiceContext;

	public ProcessSpecificationMerger(IServiceContext serviceContext) {
		fServiceContext = serviceContext;
	}

	/**
	 * @return the provider's specification with the consumer's deltas, or null when the consumer
	 *         has no local provider or either has no specification
	 */
	public String mergeConsumerWithProvider(IProcessContainer consumer) throws TeamRepositoryException {
		// Team areas and other containers, and project areas without a local provider, give null
		// before anything is fetched.
		if (!(consumer instanceof ProjectArea) || ((ProjectArea) consumer).getProcessProvider() == null) {
			return null;
		}
		IRepositoryItemService itemService = fServiceContext.getPeerService(IRepositoryItemService.class);
		IProjectArea provider = (IProjectArea) itemService.fetchItem(((ProjectArea) consumer).getProcessProvider(), IRepositoryItemService.COMPLETE);
		IContent providerSpecification = specification(provider);
		IContent consumerSpecification = specification(consumer);
		if (providerSpecification == null || consumerSpecification == null) {
			return null;
		}
		return mergeConfigurationData(providerSpecification, consumerSpecification);
	}

	/**
	 * Prefers the 4.0 compiled specification and falls back to the older key only when the 4.0
	 * entry is absent; null when neither is present.
	 */
	private static IContent specification(IProcessContainer container) {
		IContent content = (IContent) container.getProcessData().get(SPECIFICATION_40_KEY);
		return content != null ? content : (IContent) container.getProcessData().get(SPECIFICATION_KEY);
	}

	public String mergeConfigurationData(IContent providerSpecification, IContent deltaSpecification) throws TeamRepositoryException {
		try {
			Document provider = parse(providerSpecification);
			Document delta = parse(deltaSpecification);
			// The list is taken once, before any merge, and merged elements are never added to it.
			// So each delta is matched only against the provider's original elements.
			List<Element> providerData = elements(provider, "configuration-data"); //$NON-NLS-1$
			for (Element deltaElement : elements(delta, "configuration-data-delta")) { //$NON-NLS-1$
				// A deep copy is imported because a node must belong to the document it is
				// inserted into. The rename keeps its id attribute and children.
				Element merged = (Element) provider.importNode(deltaElement, true);
				provider.renameNode(merged, null, "configuration-data"); //$NON-NLS-1$
				Element replaced = null;
				// There is no break, so when several provider elements share the id, the last one
				// wins. With ids a, b, a, a delta with id a replaces the third.
				for (Element data : providerData) {
					if (data.getAttribute("id").equals(deltaElement.getAttribute("id"))) { //$NON-NLS-1$ //$NON-NLS-2$
						replaced = data;
					}
				}
				if (replaced != null) {
					replaced.getParentNode().replaceChild(merged, replaced);
				} else if (!providerData.isEmpty()) {
					providerData.get(0).getParentNode().appendChild(merged);
				} else {
					provider.getDocumentElement().appendChild(merged);
				}
			}
			StringWriter out = new StringWriter();
			// A default Transformer copies the whole modified provider document into the writer.
			TransformerFactory.newInstance().newTransformer().transform(new DOMSource(provider), new StreamResult(out));
			return out.toString();
		} catch (TeamRepositoryException e) {
			throw e;
		} catch (Exception e) {
			throw new TeamRepositoryException(e);
		}
	}

	private Document parse(IContent content) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The whole content is buffered in memory before parsing.
		fServiceContext.getPeerService(IContentService.class).retrieveContent(content, out);
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(out.toByteArray()));
	}

	private static List<Element> elements(Document document, String name) {
		List<Element> result = new ArrayList<Element>();
		NodeList nodes = document.getElementsByTagName(name);
		for (int i = 0; i < nodes.getLength(); i++) {
			Node node = nodes.item(i);
			result.add((Element) node);
		}
		return result;
	}
}
