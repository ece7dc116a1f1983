package com.ibm.team.dashboard.service.internal.markers;

import com.ibm.team.dashboard.service.internal.markers.ViewHistoryService.HistoryEntry;
import com.ibm.team.dashboard.service.internal.markers.ViewHistoryService.HistoryFeed;

import java.io.IOException;
import java.time.Instant;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * The view /WEB-INF/dashboard-internal/ViewHistoryAtomFeed.jsp: the request's history feed as an
 * Atom feed, with the feed's title, author and email, and one entry per marker, whose icon, type,
 * application, project and data are elements of the syndication namespace.
 */
public class ViewHistoryAtomFeedView extends HttpServlet {

	private static final long serialVersionUID = 1L;

	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
		// The feed must be set as a request attribute named by HistoryFeed's class name before the
		// forward to this view.
		HistoryFeed feed = (HistoryFeed) request.getAttribute(HistoryFeed.class.getName());
		// Set before getWriter, because a charset set after the writer is obtained has no effect
		// on it.
		response.setContentType("application/atom+xml;type=feed;charset=UTF-8"); //$NON-NLS-1$
		// One time for the feed and every entry, in ISO-8601 UTC as Atom's updated expects. The
		// markers' own times are not written.
		String now = Instant.now().toString();
		try {
			XMLStreamWriter xml = XMLOutputFactory.newInstance().createXMLStreamWriter(response.getWriter());
			xml.writeStartDocument("UTF-8", "1.0"); //$NON-NLS-1$ //$NON-NLS-2$
			xml.writeStartElement("feed"); //$NON-NLS-1$
			// The default namespace makes Atom elements unprefixed. element relies on this when
			// its namespace is null.
			xml.writeDefaultNamespace(ViewHistoryService.AtomNs);
			xml.writeNamespace("snx", ViewHistoryService.SyndicationNs); //$NON-NLS-1$
			element(xml, null, "title", feed.getTitle()); //$NON-NLS-1$
			element(xml, null, "id", request.getScheme() + "://" + request.getServerName() + ':' + request.getServerPort() //$NON-NLS-1$ //$NON-NLS-2$
					+ request.getAttribute("javax.servlet.forward.request_uri")); //$NON-NLS-1$
			element(xml, null, "updated", now); //$NON-NLS-1$
			author(xml, feed.getAuthor(), feed.getEmail(feed.getAuthor()));
			for (HistoryEntry entry : feed.entries) {
				xml.writeStartElement("entry"); //$NON-NLS-1$
				element(xml, null, "title", entry.getLabel()); //$NON-NLS-1$
				element(xml, null, "id", entry.getURI()); //$NON-NLS-1$
				// Atom's link carries its target in href and has no text.
				xml.writeEmptyElement("link"); //$NON-NLS-1$
				xml.writeAttribute("href", entry.getURI()); //$NON-NLS-1$
				element(xml, null, "updated", now); //$NON-NLS-1$
				author(xml, entry.getAuthor(), entry.getEmail());
				element(xml, ViewHistoryService.SyndicationNs, "icon", entry.getIcon()); //$NON-NLS-1$
				element(xml, ViewHistoryService.SyndicationNs, "type", entry.getType()); //$NON-NLS-1$
				element(xml, ViewHistoryService.SyndicationNs, "application", entry.getApplication()); //$NON-NLS-1$
				element(xml, ViewHistoryService.SyndicationNs, "project", entry.getProject()); //$NON-NLS-1$
				element(xml, ViewHistoryService.SyndicationNs, "data", entry.getData()); //$NON-NLS-1$
				xml.writeEndElement();
			}
			xml.writeEndElement();
			xml.writeEndDocument();
			xml.flush();
		} catch (XMLStreamException e) {
			// Wrapped so the failure fits the servlet's IOException signature.
			throw new IOException(e);
		}
	}

	/**
	 * Name and email are always written, and are empty when null.
	 */
	private static void author(XMLStreamWriter xml, String name, String email) throws XMLStreamException {
		xml.writeStartElement("author"); //$NON-NLS-1$
		element(xml, null, "name", name); //$NON-NLS-1$
		element(xml, null, "email", email); //$NON-NLS-1$
		xml.writeEndElement();
	}

	/**
	 * An element of the Atom namespace, or of the namespace given, with its text.
	 */
	private static void element(XMLStreamWriter xml, String namespace, String name, String text) throws XMLStreamException {
		if (namespace == null) {
			xml.writeStartElement(name);
		} else {
			xml.writeStartElement(namespace, name);
		}
		// Null text gives an empty element, so every element is always present. writeCharacters
		// escapes markup in the text.
		xml.writeCharacters(text == null ? "" : text); //$NON-NLS-1$
		xml.writeEndElement();
	}
}
