/*
 * Serves a per-user view history of markers over HTTP. GET builds a repository query for the
 * logged-in user's markers, narrowed by request parameters and sorted newest first. It pages the
 * results in memory, wraps them in HistoryFeed and HistoryEntry objects, and hands the feed to a
 * JSP as a request attribute to render Atom or JSON. POST checks form parameters against byte
 * limits and URL syntax, then records a marker inside a transaction: it updates the marker with
 * the same URI and user, or creates one. Each creation is followed by a scrub that deletes that
 * user's oldest markers of the same type beyond a configured limit.
 */
package com.ibm.team.dashboard.service.internal.markers;

import com.ibm.team.dashboard.service.internal.Messages;
import com.ibm.team.dashboard.service.markers.Marker;
import com.ibm.team.dashboard.service.markers.MarkersPackage;
import com.ibm.team.dashboard.service.markers.query.BaseMarkerQueryModel.MarkerQueryModel;
import com.ibm.team.jfs.app.servlet.util.ServletRequestUtil;
import com.ibm.team.repository.common.IContext;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.common.service.IContributorService;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.service.IItemQueryResult;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.IServerQueryService;
import com.ibm.team.repository.service.ITransactionRunnable;
import com.ibm.team.repository.service.ITransactionService;
import com.ibm.team.repository.service.TeamRawService;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.galbenia.web.jsp.JspEngine;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Raw HTTP service. perform_GET reads history and perform_POST writes it; both always act for the
 * user id of the current team service context.
 */
public class ViewHistoryService extends TeamRawService implements IViewHistoryService {

    /**
     * Logs the deprecated user parameter as a warning, query failures at debug level and recording
     * failures at trace level.
     */
    final static Log LOG = LogFactory.getLog(ViewHistoryService.class);

    final static String AtomNs = "http://www.w3.org/2005/Atom"; //$NON-NLS-1$

    final static String SyndicationNs = "http://www.ibm.com/jazz/0.1.0/syndication"; //$NON-NLS-1$

    final static int ATOM_PAGE_UNAVAILABLE = -1;

    public ViewHistoryService() {
    }

    /**
     * Renders the view history of the logged in user as an Atom feed or as
     * JSON, as specified by the request parameters.
     */

    public void perform_GET(String uri, HttpServletRequest req,
            HttpServletResponse resp) throws IOException {
        // check if they want JSON or Atom
        boolean isJSON = !ServletRequestUtil.isMimeTypeAcceptable(req,
                "application/atom+xml", null); //$NON-NLS-1$

        // If the repository query fails, performQuery still returns a feed, with no entries and a
        // total size of zero, so a JSP is rendered either way.
        HistoryFeed feed = performQuery(req, isJSON);

        // A ServletException raised while the JSP renders is swallowed without logging; only
        // IOException reaches the caller.
        try {
            // The feed is stored under HistoryFeed's fully qualified class name, so both JSPs must
            // read the attribute under that key.
            req.setAttribute(HistoryFeed.class.getName(), feed);
            // JSON is chosen whenever the request's accepted types do not admit
            // application/atom+xml.
            if (isJSON) {
                JspEngine
                        .service(req, resp,
                                "/WEB-INF/dashboard-internal/ViewHistoryJSON.jsp"); //$NON-NLS-1$
            } else {
                JspEngine
                        .service(req, resp,
                                "/WEB-INF/dashboard-internal/ViewHistoryAtomFeed.jsp"); //$NON-NLS-1$
            }
        } catch (ServletException e) {
            // ignore
        }
    }

    /**
     * Resolves a user id to an email address for HistoryFeed.getEmail. It returns an empty string
     * when no contributor has that id. Repository failures are rethrown as an unchecked
     * RuntimeException, which propagates out of the JSP getter that triggered the lookup.
     */
    String userEmail(String user) {
        try {
            IContributorService contributorService = (IContributorService) this
                    .getService(IContributorService.class);
            IRepositoryItemService itemService = (IRepositoryItemService) this
                    .getService(IRepositoryItemService.class);
            IContributorHandle userHandle = contributorService
                    .fetchContributorByUserId(user);
            if (userHandle == null) {
                return ""; //$NON-NLS-1$
            }
            // Fetches the contributor with only the email property populated, then casts the
            // result to read that property.
            return ((IContributor) itemService
                    .fetchItem(
                            userHandle,
                            new String[] { IContributor.EMAIL_ADDRESS_PROPERTY }))
                    .getEmailAddress();
        } catch (TeamRepositoryException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Builds one AND-combined filter from the request parameters, runs the query and pages the
     * fetched markers into a new feed.
     */
    private HistoryFeed performQuery(HttpServletRequest req, boolean isJson)
            throws IOException {

        IServerQueryService queryService = (IServerQueryService) getService(IServerQueryService.class);
        // grab relevant request parameters
        // Constructing a query
        MarkerQueryModel queryModel = MarkerQueryModel.ROOT;
        // The query is over the marker root model; the predicates collected below all refer to
        // this same model.
        IItemQuery query = (IItemQuery) IItemQuery.FACTORY
                .newInstance(queryModel);
        // sort the results by timestamp in descending order
        query.orderByDsc(queryModel.timestamp());
        // construct the query filter
        List<IPredicate> filters = new ArrayList<IPredicate>();

        // exclude any requested records.
        String[] excludes = req.getParameterValues("exclude"); //$NON-NLS-1$
        // Repeated exclude parameters become a single predicate that matches markers whose URI is
        // not in the given list.
        if (excludes != null) {
            filters.add(queryModel.uri()._in(excludes)._not());
        }
        String userParam = req.getParameter("user"); //$NON-NLS-1$
        // The user parameter is only warned about and never used; the logged-in user below always
        // decides whose history is read.
        if (userParam != null) {
            LOG.warn("User parameter to view history service is deprecated, view history now always returns the view history of the logged in user."); //$NON-NLS-1$
        }
        // The user predicate is added unconditionally, so the filter list is never empty and the
        // filter passed at 161 is never null.
        String user = getTeamServiceContext().getUserid();
        filters.add(queryModel.user()._eq(user));

        String application = req.getParameter("application"); //$NON-NLS-1$
        if (application != null) {
            filters.add(queryModel.application()._eq(application));
        }

        String projectId = req.getParameter("project"); //$NON-NLS-1$
        if (projectId != null) {
            filters.add(queryModel.project()._eq(projectId));
        }

        String[] types = req.getParameterValues("type"); //$NON-NLS-1$
        if (types != null) {
            filters.add(queryModel.type()._in(types));
        }

        // A missing or unparsable size falls back to 5, and a missing or unparsable startIndex
        // falls back to 0; neither value is clamped here.
        int maxRecords = getParameter(req, "size", 5); //$NON-NLS-1$

        int startIndex = getParameter(req, "startIndex", 0); //$NON-NLS-1$

        // Left fold over the predicates. For example, [notExcluded, user, application] becomes
        // (notExcluded AND user) AND application.
        IPredicate filter = null;
        for (IPredicate predicate : filters) {
            if (filter == null) {
                filter = predicate;
            } else {
                filter = filter._and(predicate);
            }
        }
        query.filter(filter);
        HistoryFeed feed = new HistoryFeed(this, getTeamServiceContext()
                .getUserid());
        try {
            // The query returns handles only; the fetch below loads each marker completely so that
            // the entry getters can read every field.
            IItemQueryResult queryResult = queryService.uncommittedQueryItems(
                    query, IQueryService.EMPTY_PARAMETERS);
            IRepositoryItemService repositoryItemService = (IRepositoryItemService) getService(IRepositoryItemService.class);

            IItem[] items = repositoryItemService.fetchItems(
                    queryResult.toHandleArray(),
                    IRepositoryItemService.COMPLETE);
            // totalSize is the count of all matching markers before paging, so it can exceed
            // entries.size().
            feed.setTotalSize(items.length);
            // Paging is applied in memory after all matching markers are fetched, and totalSize
            // reports the full count. Example: with 12 items, startIndex 10 and size 5, end is
            // min(12, 15) = 12, so two entries are returned. If startIndex is at or past the end,
            // or negative enough that startIndex + size is 0 or less, the loop adds nothing. A
            // negative startIndex pages from the first marker.
            int end = Math.min(items.length, startIndex + maxRecords);
            for (int i = Math.max(0, startIndex); i < end; i++) {
                // Each fetched item is cast to Marker, which holds because the query ranges over
                // the marker model.
                feed.entries.add(new HistoryEntry(feed, (Marker) items[i]));
            }
            return feed;
        } catch (TeamRepositoryException tre) {
            // If the failure occurs before setTotalSize, the returned feed keeps the default total
            // of zero as well as an empty entry list.
            LOG.debug("Error performing resource marker item query", tre);
        }
        return feed;
    }

    /**
     * Parses with Integer.valueOf. Any NumberFormatException falls back to the default. For
     * example, "abc", " 5", "5.0" and "3000000000" (beyond int range) all yield defaultValue.
     */
    static int getParameter(HttpServletRequest req, String param, int defaultValue) {
        String iv = req.getParameter(param);
        if (iv != null) {
            try {
                return Integer.valueOf(iv).intValue();
            } catch (NumberFormatException e) {
            }
        }
        return defaultValue;
    }
    
    /**
     * Maps an absent parameter to the empty string. This means application, type, label, project
     * and data are never null in perform_POST, and their byte checks cannot throw.
     */
    static String getParameter(HttpServletRequest req, String param) {
        String iv = req.getParameter(param);
        if (iv == null)
            return ""; //$NON-NLS-1$
        return iv;
    }

    
    /**
     * Validates the form fields in a fixed order. The first failing check sends 400 Bad Request
     * and returns, so nothing is stored. The project limit is checked before the content type.
     * Each limit counts bytes from getBytes() in the platform default charset, not characters. For
     * example, 200 characters that encode to two bytes each give 400 bytes and exceed the 250-byte
     * limit.
     */
    public void perform_POST(String uri, HttpServletRequest req,
            HttpServletResponse resp) throws IOException {

        // input validation
        String icon = req.getParameter("iconUri"); //$NON-NLS-1$
        String urival = req.getParameter("uri"); //$NON-NLS-1$
        String application = getParameter(req, "application"); //$NON-NLS-1$
        String user = getTeamServiceContext().getUserid();
        String type = getParameter(req, "type"); //$NON-NLS-1$
        String label = getParameter(req, "label"); //$NON-NLS-1$
        String project = getParameter(req, "project"); //$NON-NLS-1$
        String data = getParameter(req, "data"); //$NON-NLS-1$

        // byte limits for the stored marker fields
        final long METADATA_SIZE = 250;
        // The 1000-byte limit applies to iconUri and uri, 250 bytes applies to project, user,
        // application, type and label, and 32768 bytes applies only to data.
        final long LARGE_TEXT_SIZE = 1000;
        final long DATA_SIZE = 32768;
        
        if (project.getBytes().length > METADATA_SIZE) {
            resp.sendError(HttpServletResponse.SC_BAD_REQUEST,
                    "Project parameter exceeds byte limit."); //$NON-NLS-1$
            return;
        }

        String ct = req.getContentType();
        // A prefix match is used, so a value such as "application/x-www-form-urlencoded;
        // charset=UTF-8" is accepted.
        if (ct == null
                || !ct.startsWith("application/x-www-form-urlencoded")) { //$NON-NLS-1$
            resp.sendError(HttpServletResponse.SC_BAD_REQUEST,
                    "Call to POST must have application/x-www-form-urlencoded Content Type"); //$NON-NLS-1$
            return;
        }

        // The user id comes from the service context, not from the request; a null id skips this
        // check.
        if (user != null && user.getBytes().length > METADATA_SIZE) {
            resp.sendError(HttpServletResponse.SC_BAD_REQUEST,
                    "User parameter exceeds byte limit."); //$NON-NLS-1$
            return;
        }
        
        if (application.getBytes().length > METADATA_SIZE) {
            resp.sendError(HttpServletResponse.SC_BAD_REQUEST,
                    "Application parameter exceeds byte limit."); //$NON-NLS-1$
            return;
        }

        if (type.getBytes().length > METADATA_SIZE) {
            resp.sendError(HttpServletResponse.SC_BAD_REQUEST,
                    "Type parameter exceeds byte limit."); //$NON-NLS-1$
            return;
        }

        // iconUri is optional. When present it must parse as a java.net.URL, which needs a
        // protocol the JVM recognises, so a relative path such as "icons/a.png" is rejected. When
        // absent it is stored as an empty string.
        if (icon != null) {
            try {
                new URL(icon);
            } catch (MalformedURLException e) {
                resp.sendError(HttpServletResponse.SC_BAD_REQUEST,
                        "The provided iconUri is not a valid URI"); //$NON-NLS-1$
                return;
            }
            if (icon.getBytes().length > LARGE_TEXT_SIZE) {
                resp.sendError(HttpServletResponse.SC_BAD_REQUEST,
                        "IconURI parameter exceeds byte limit."); //$NON-NLS-1$
                return;
            }
        } else {
            icon = ""; //$NON-NLS-1$
        }

        // uri is required and must pass the same URL and 1000-byte checks as iconUri; it is the
        // key used to find an existing marker.
        if (urival != null) {
            try {
                new URL(urival);
            } catch (MalformedURLException e) {
                resp.sendError(HttpServletResponse.SC_BAD_REQUEST,
                        "The provided URI is not a valid URI"); //$NON-NLS-1$
                return;
            }

            if (urival.getBytes().length > LARGE_TEXT_SIZE) {
                resp.sendError(HttpServletResponse.SC_BAD_REQUEST,
                        "URI parameter exceeds byte limit."); //$NON-NLS-1$
                return;
            }            
        } else {
            resp.sendError(HttpServletResponse.SC_BAD_REQUEST,
                    "Missing URL parameter"); //$NON-NLS-1$
            return;
        }

        if (label.getBytes().length > METADATA_SIZE) {
            resp.sendError(HttpServletResponse.SC_BAD_REQUEST,
                    "Label parameter exceeds byte limit."); //$NON-NLS-1$
            return;
        }

        if (data.getBytes().length > DATA_SIZE) {
            resp.sendError(HttpServletResponse.SC_BAD_REQUEST,
                    "Data parameter exceeds byte limit."); //$NON-NLS-1$
            return;
        }

        // Create a time stamp
        Timestamp timestamp = new Timestamp(System
                .currentTimeMillis());
        // recordMarker does not report failure, so a request that passes validation gets no error
        // status even if storing fails.
        recordMarker(urival, icon, application, user, type, label, project,
                data, timestamp);

    }

    /**
     * Upserts the marker keyed by URI and user inside one transaction. An existing marker has
     * every other field overwritten, including its timestamp, so revisiting a URI moves it to the
     * top of the history. A new marker gets the public context, URI and user once, then the same
     * fields.
     */
    void recordMarker(final String urival, final String icon,
            final String application, final String user,
            final String type, final String label, final String project,
            final String data, final Timestamp timestamp) {
        ITransactionService transactionService = (ITransactionService) getService(ITransactionService.class);
        try {
            Boolean created = (Boolean)transactionService.runInTransaction(false, new ITransactionRunnable<Boolean>() {
                public Boolean run() throws TeamRepositoryException {
                    IRepositoryItemService repositoryItemService = (IRepositoryItemService) getService(IRepositoryItemService.class);
                    boolean created = false;
                    // need to query for existing marker
                    Marker marker = queryForExistingMarker(urival, user);
                    if (marker == null) {
                        created = true;
                        // Resolves the marker item type from the Marker EClass name in the markers
                        // namespace, then creates a fresh item of that type.
                        IItemType markerType =IItemType.IRegistry.INSTANCE.getItemType(MarkersPackage.eINSTANCE.getMarker().getName(),
                                        "com.ibm.team.markers");
                        marker = (Marker) markerType.createItem();
                        marker.setContextId(IContext.PUBLIC);
                        marker.setUri(urival);
                        marker.setUser(user);
                    }
                    marker.setApplication(application);
                    marker.setType(type);
                    marker.setIconUri(icon);
                    marker.setLabel(label);
                    marker.setProject(project);
                    marker.setData(data);
                    marker.setTimestamp(timestamp);
                    repositoryItemService.saveItem(marker);
                    // The flag returned here tells the caller whether a new marker was added,
                    // which is the only case that can push the count over the limit.
                    return created;
                }
            });
            // Scrubbing runs after the transaction completes and only after a creation, because an
            // update does not change how many markers the user has.
            if (created) {
                scrubMarkers(user, type);
            }
        } catch (TeamRepositoryException e) {
            // Failures are logged only at trace level, and this covers scrub failures as well as
            // the upsert.
            LOG.trace("recordMarker failed", e);
        }
    }

    /**
     * Runs a parameterised query on user and URI and passes the arguments as {urival, user}. Only
     * the first match is used. It returns a working copy so that the caller's setters and saveItem
     * can modify the stored item.
     */
    private Marker queryForExistingMarker(String urival, String user) throws TeamRepositoryException {
        IServerQueryService queryService = (IServerQueryService)getService(IServerQueryService.class);
        MarkerQueryModel queryModel = MarkerQueryModel.ROOT;
        IItemQuery itemQuery = (IItemQuery)(IItemQuery.FACTORY.newInstance(queryModel));
        IPredicate uriPred = queryModel.uri()._eq(itemQuery.newStringArg());
        IPredicate userPred = queryModel.user()._eq(itemQuery.newStringArg());
        itemQuery.filter(userPred._and(uriPred));
        IItemQueryResult result = queryService.queryItems(itemQuery, new String[]{urival, user});
        // No match returns null, which makes recordMarker create a new marker.
        if (!result.hasNext()) {
            return null;
        }
        IRepositoryItemService itemService = (IRepositoryItemService)getService(IRepositoryItemService.class);
        IItem item = itemService.fetchItem(result.nextHandle(), IRepositoryItemService.COMPLETE);
        return (Marker)item.getWorkingCopy();
    }

    /**
     * Queries all marker data for the given user and type and creates a list. If
     * this list exceeds the number of markers that are configured to be saved,
     * then older markers will be deleted to fit the requested size.
     * 
     * @param user
     * @param type
     * @throws TeamRepositoryException
     */
    void scrubMarkers(String user, String type) throws TeamRepositoryException {
        // Trims one user's markers of one type down to the configured count. The query sorts
        // newest first, so deleting from the end of the handle array removes the oldest markers.
        IItemQuery itemQuery = (IItemQuery) (IItemQuery.FACTORY
                .newInstance(MarkerQueryModel.ROOT));
        itemQuery.filter(MarkerQueryModel.ROOT.user()
                ._eq(itemQuery.newStringArg())._and(
                        MarkerQueryModel.ROOT.type()
                                ._eq(itemQuery.newStringArg())));
        itemQuery.orderByDsc(MarkerQueryModel.ROOT.timestamp());
        IServerQueryService queryService = (IServerQueryService) getService(IServerQueryService.class);
        // The limit is raised to at least 1, so a configured value of 0 or a negative value still
        // keeps the newest marker.
        int limit = Math.max(1,
                getIntegerConfigProperty("ResourcesMarkersScrub").intValue()); //$NON-NLS-1$
        IItemQueryResult result = queryService.queryItems(itemQuery, new Object[] { user, type });
        IItemHandle[] results = result.toHandleArray();
        int size = results.length;
        IRepositoryItemService itemService=(IRepositoryItemService)this.getService(IRepositoryItemService.class);
        // Example: with a limit of 10 and 13 results, indices 12, 11 and 10 are deleted and the 10
        // newest remain.
        while (size > limit) {
            itemService.deleteItem(results[--size]);
        }
    }

    // ///////////////////////////////////////////////////////////////
    //
    // classes for objects shared with JSP's
    //
    // ///////////////////////////////////////////////////////////////

    public class HistoryFeed {

        /**
         * Back-reference used only to resolve email addresses on demand.
         */
        final ViewHistoryService service;

        final String author;

        /**
         * Caches emails per user id for the life of this feed. A user without a contributor caches
         * the empty string, so the lookup is not repeated.
         */
        final Map<String, String> userToEmail = new HashMap<String, String>();

        /**
         * Filled by performQuery with the current page only, in newest-first order.
         */
        public final List<HistoryEntry> entries = new ArrayList<HistoryEntry>();

        public int totalSize;

        public HistoryFeed(ViewHistoryService service, String author) {
            this.service = service;
            this.author = author;
        }

        /**
         * The author is the logged-in user id passed at construction, not a value read from any
         * entry.
         */
        public String getAuthor() {
            return author;
        }

        /**
         * The first call for a user goes to the repository through userEmail; later calls hit the
         * map.
         */
        public String getEmail(String user) {
            String result = userToEmail.get(user);
            if (result == null) {
                userToEmail.put(user, result = service.userEmail(user));
            }
            return result;
        }

        /**
         * The title is a localized server string looked up by message key, independent of feed
         * contents.
         */
        public String getTitle() {
            return Messages.getServerString("ViewHistoryService_1"); //$NON-NLS-1$
        }

        public void setTotalSize(int size) {
            totalSize = size;
        }
    }

    /**
     * Read-only view of one Marker for the JSPs; every getter delegates to the marker, and
     * getEmail also uses the owning feed's cache.
     */
    public static class HistoryEntry {

        final Marker marker;

        final HistoryFeed feed;

        public HistoryEntry(HistoryFeed feed, Marker marker) {
            this.feed = feed;
            this.marker = marker;
        }

        public String getApplication() {
            return marker.getApplication();
        }

        /**
         * The author is the marker's user; for GET results this always equals the feed author
         * because of the user filter.
         */
        public String getAuthor() {
            return marker.getUser();
        }

        public String getData() {
            return marker.getData();
        }

        /**
         * Routes through the feed so that every entry by the same user shares one cached lookup.
         */
        public String getEmail() {
            return feed.getEmail(getAuthor());
        }

        public String getIcon() {
            return marker.getIconUri();
        }

        public String getLabel() {
            return marker.getLabel();
        }

        public String getProject() {
            return marker.getProject();
        }

        public String getType() {
            return marker.getType();
        }

        public String getURI() {
            return marker.getUri();
        }
        
        /**
         * Debug text with label, URI, icon, type, application and project; it leaves out data,
         * author and email, so it triggers no repository lookup.
         */
        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append("History Marker");
            builder.append("\n\tTitle: " + getLabel());
            builder.append("\n\tURI: " + getURI());
            builder.append("\n\tIcon Uri: " + getIcon());
            builder.append("\n\tType: " + getType());
            builder.append("\n\tApplication: " + getApplication());
            builder.append("\n\tProject: " + getProject());

            return builder.toString();
        }

    }

}
