package com.ibm.rational.datacollection.etl.xml;

import com.ibm.rational.datacollection.etl.ETLConstants;
import com.ibm.rational.datacollection.etl.nls.ETLMessages;
import com.ibm.rational.datacollection.etl.storage.DataStorage;
import com.ibm.rational.datacollection.model.DCSResource;
import com.ibm.rational.datacollection.model.InColumn;
import com.ibm.rational.datacollection.model.InRow;
import com.ibm.rational.datacollection.model.ResourceRow;
import com.ibm.rational.datacollection.model.utils.ModelUtil;
import com.ibm.rational.datacollection.model.utils.XMLUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads a page of a reportable REST resource: each element at the base XPath is a resource, whose
 * values at the query XPaths (relative to the base, or absolute under it) make one row, put into
 * the storage. The root element's href is the URL of the next page.
 */
public class ReportableVersionOneSAXHandler extends DefaultHandler {

	private final DataStorage<ResourceRow> storage;
	private final DCSResource resource;
	private final String[] base;
	private final AtomicLong retrievedResources;
	private final Logger logger;
	/** The query XPaths by their steps under the base, a/b. */
	private final Map<String, List<String>> xPaths = new HashMap<String, List<String>>();
	private final List<String> path = new ArrayList<String>();
	private String nextURL;
	private InRow row;
	private StringBuilder text;
	private int resourceSize;
	private int realRowSize;

	public ReportableVersionOneSAXHandler(DataStorage<ResourceRow> storage, DCSResource resource, String baseXPath,
			List<String> queryXPaths, AtomicLong retrievedResources, Logger logger) {
		this.storage = storage;
		this.resource = resource;
		this.retrievedResources = retrievedResources;
		this.logger = logger;
		// Namespaces and outer slashes are dropped: "/feed/entry/" gives steps feed and entry.
		String stripped = trim(XMLUtil.stripNS(baseXPath == null ? "" : baseXPath)); //$NON-NLS-1$
		base = stripped.length() == 0 ? new String[0] : stripped.split("/"); //$NON-NLS-1$
		for (String xPath : queryXPaths) {
			String steps = trim(XMLUtil.stripNS(xPath));
			// An absolute query under the base becomes relative: base feed/entry and
			// "/feed/entry/title" give "title".
			if (xPath.startsWith("/") && steps.startsWith(stripped + "/")) { //$NON-NLS-1$ //$NON-NLS-2$
				steps = steps.substring(stripped.length() + 1);
			}
			List<String> keys = xPaths.get(steps);
			if (keys == null) {
				keys = new ArrayList<String>();
				xPaths.put(steps, keys);
			}
			// Several query XPaths can share steps. Each gets the value under its own unchanged
			// XPath as the column key.
			keys.add(xPath);
		}
	}

	private static String trim(String xPath) {
		String result = xPath;
		while (result.startsWith("/")) { //$NON-NLS-1$
			result = result.substring(1);
		}
		while (result.endsWith("/")) { //$NON-NLS-1$
			result = result.substring(0, result.length() - 1);
		}
		return result;
	}

	@Override
	public void startDocument() {
		// Reset for each page; the counters carry over from page to page.
		nextURL = null;
		path.clear();
		row = null;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		// localName is empty from a parser that is not namespace aware, so the qName is used
		// without its prefix.
		path.add(localName != null && localName.length() > 0 ? localName : XMLUtil.stripNS(qName));
		if (path.size() == 1) {
			// Only the root's href is the next page; without one the result is null.
			nextURL = attributes.getValue("href"); //$NON-NLS-1$
		}
		// A row starts at the first element that matches the base, and is not restarted while one
		// is open.
		if (row == null && isBase()) {
			row = ModelUtil.createInRow();
		}
		// A child's start replaces the builder and its end clears it, so only a leaf element's
		// text is kept.
		text = new StringBuilder();
	}

	private boolean isBase() {
		if (path.size() != base.length) {
			return false;
		}
		for (int i = 0; i < base.length; i++) {
			if (!base[i].equals(path.get(i))) {
				return false;
			}
		}
		return true;
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		if (text != null) {
			text.append(ch, start, length);
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		if (row != null) {
			if (isBase()) {
				offer();
			} else if (path.size() > base.length) {
				// With two base steps, path feed/entry/author/name gives "author/name".
				String steps = String.join("/", path.subList(base.length, path.size())); //$NON-NLS-1$
				List<String> keys = xPaths.get(steps);
				if (keys != null && text != null) {
					for (String key : keys) {
						InColumn column = ModelUtil.createInColumn();
						column.setValue(text.toString().trim());
						// A repeated element overwrites the earlier value under the same key.
						row.getInColumns().put(key, column);
					}
				}
			}
		}
		text = null;
		// The element is popped only after the checks above, which need it still on the path.
		path.remove(path.size() - 1);
	}

	private void offer() throws SAXException {
		List<InRow> rows = new ArrayList<InRow>();
		rows.add(row);
		// Cleared before the offer, so a failed offer leaves no half row to reuse.
		row = null;
		try {
			// Waits up to QUEUE_WAIT_TIMEOUT minutes for room. A timeout aborts the parse.
			if (!storage.offer(ModelUtil.createResourceRow(rows), ETLConstants.QUEUE_WAIT_TIMEOUT, TimeUnit.MINUTES)) {
				throw new SAXException(ETLMessages.getServerString("SAXHANDLER_ERROR_OFFER_TIMEOUT", //$NON-NLS-1$
						new Object[] { ETLConstants.QUEUE_WAIT_TIMEOUT }));
			}
		} catch (InterruptedException e) {
			// The interrupt flag is restored for the caller.
			Thread.currentThread().interrupt();
			throw new SAXException(e);
		}
		resourceSize++;
		realRowSize += rows.size();
		retrievedResources.incrementAndGet();
		// Logged at 5000, 10000 and so on resources.
		if (logger != null && resourceSize % 5000 == 0) {
			logger.info(ETLMessages.getServerString("FETCHER_INFO_RETRIEVED_RESOURCES_NUMBER", //$NON-NLS-1$
					new Object[] { resourceSize, resource }));
		}
	}

	/**
	 * The URL of the page after the one read last, or null.
	 */
	public String getNextURL() {
		return nextURL;
	}

	/** The resources this handler read, over all its pages. */
	public int getResourceSize() {
		return resourceSize;
	}

	/** The resources all the fetchers of the run read. */
	public long getTotalResourceSize() {
		return retrievedResources.get();
	}

	/** The rows this handler put into the storage. */
	public int getRealRowSize() {
		return realRowSize;
	}
}
