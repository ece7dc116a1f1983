/*
 * Holds the shared strings, numbers and arrays used across the storage service: HTTP header names,
 * URL path segments, query parameter names, RDF namespace prefixes and URIs, property keys, XML
 * fragments and index location settings. Most members are literals. A second group is built when
 * the class initialises, by passing those literal keys to the namespacedName method of four
 * Namespace instances, so those names depend on the Namespace fields being set first. Fields that
 * are static final with a literal or constant-expression initialiser are compile-time constants,
 * copied into calling classes at compile time, so changing one means rebuilding those classes. The
 * derived names, the Namespace objects and the arrays are read at run time instead.
 */
package com.ibm.team.jfs.resource.service.internal.util;

import com.ibm.team.jfs.app.http.util.Namespace;

/**
 * <p>
 * Constants used by the JFS classes.
 *
 */
public class JFSConstants {

    /**
     * Plain int constant of 3; because it is a compile-time constant, callers keep their own copy
     * of the value until they are recompiled.
     */
    public static final int MAX_RETRY_TX = 3;

    /**
     * Matches the encoding named in XML_PREAMBLE, so text written with this charset agrees with
     * the declaration at the head of generated XML.
     */
    public static final String DEFAULT_ENCODING = "UTF-8";
    // Common HTTP header names
    public static final String HEADER_ACCEPT = "Accept";
    public static final String HEADER_ACCEPT_RANGES = "Accept-Ranges";
    public static final String HEADER_ALLOW = "Allow";
    public static final String HEADER_CACHE_CONTROL = "Cache-Control";
    public static final String HEADER_CONTENT_LOCATION = "Content-Location";
    public static final String HEADER_ETAG = "ETag";
    /**
     * If-Match and If-None-Match carry entity tags compared against HEADER_ETAG values; the value
     * "*" in ETAG_WILDCARD matches any current tag in either header.
     */
    public static final String HEADER_IF_MATCH = "If-Match";
    public static final String HEADER_IF_MODIFIED_SINCE = "If-Modified-Since";
    public static final String HEADER_IF_NONE_MATCH = "If-None-Match";
    public static final String HEADER_IF_UNMODIFIED_SINCE = "If-Unmodified-Since";
    public static final String HEADER_LAST_MODIFIED = "Last-Modified";
    public static final String HEADER_LOCATION = "Location";
    public static final String HEADER_RANGE = "Range";
    public static final String HEADER_EXPIRES = "Expires";
    public static final String HEADER_EXTENDED_ERROR_CODE = "X-Extended-Error-Code";

    // Custom header names
    public static final String HEADER_MEDIA_ETAG = "X-Media-ETag";
    public static final String HEADER_SLUG = "Slug";
    public static final String HEADER_NAME = "Name";
    /**
     * The deprecated constant further down names this one as its replacement, so both header
     * spellings exist side by side.
     */
    public static final String HEADER_IS_STORAGE_AREA_RESTRICTED = "X-Jazz-Is-Restricted-Storage-Area";
    public static final String HEADER_OWNING_CONTEXT = "X-Jazz-Owning-Context";
    public static final String HEADER_ACTION = "Action";
    public static final String HEADER_IF_MODIFIED_SINCE_XSD = "X-If-Modified-Since-XSD";
    public static final String HEADER_QUERY_TIMEOUT = "X-Jazz-Query-Timeout";
    public static final String HEADER_MIGRATION = "X-Jazz-Migration";
    public static final String HEADER_STORAGE_ETAG = "X-Jazz-Storage-ETag";
    public static final String HEADER_COMMIT_ETAG = "X-Jazz-Commit-ETag";
    public static final String HEADER_VVC_QUERY_SCROPE = "JfsQueryScopeConfiguration";
    public static final String HISTORY_MODE_NONE = "none";
    public static final String HISTORY_MODE_SINGLE = "single";

    // Custom header names. These are deprecated!
    // The ones above should be used instead. 
    /**
     * @deprecated Use {@value #HEADER_IS_STORAGE_AREA_RESTRICTED} instead.
     */
    @Deprecated
    public static final String HEADER_IS_STORAGE_AREA_RESTRICTED_DEPRECATED = "IsStorageAreaRestricted";
    /**
     * @deprecated Use {@link JFSConstants#HEADER_OWNING_CONTEXT} instead.
     */
    @Deprecated
    public static final String HEADER_OWNING_CONTEXT_DEPRECATED = "net.galbenia.jfs.owning-context";

    // HTTP Method Names
    public static final String ETAG_WILDCARD = "*";
    /**
     * HTTP method names are case-sensitive tokens, so these uppercase values only match when
     * compared exactly.
     */
    public static final String METHOD_GET = "GET";
    public static final String METHOD_POST = "POST";
    // Typical 'do not cache' value
    public static final String CACHE_CONTROL_DEFAULT = "s-maxage=0";
    /**
     * CACHE_CONTROL_DEFAULT above uses s-maxage, which under HTTP caching rules applies only to
     * shared caches; no-cache instead makes every cache revalidate before reuse.
     */
    public static final String CACHE_CONTROL_NO_CACHE = "no-cache";
    /**
     * A UUID string appended to this prefix forms a URN, e.g. "urn:uuid:" followed by the hex
     * UUID.
     */
    public static final String ATOM_ID_IRI_PREFIX = "urn:uuid:";
    // Schema URI segments
    public static final String SCHEMA_LOCATION_SEGMENT = "indexing-rules/";
    /**
     * Segments ending in "/" are written to be followed by an id or a further element, e.g.
     * USER_LOCATION_SEGMENT plus "u1" gives "users/u1".
     */
    public static final String USER_LOCATION_SEGMENT = "users/";
    /**
     * Suffixes both start and end with "/", so they join a path that has no trailing slash and
     * leave room for the next element: base "p" plus ROLES_SUFFIX gives "p/roles/".
     */
    public static final String ROLE_ASSIGNMENTS_SUFFIX = "/role-assignments/";
    public static final String ROLES_SUFFIX = "/roles/";
    public static final String MEMBERS_SUFFIX = "/members/";
    public static final String CHANGE_EVENTS_SUFFIX = "/change-events/";
    public static final String SUBSCRIPTIONS_SUFFIX = "/subscriptions/";
    public static final String TEAMS_SUFFIX = "/teams/";
    public static final String STORAGE_LOCATION_SEGMENT = "storage/";
    /**
     * Several segments come in pairs with and without the trailing slash (baselines, reindex,
     * actions); the bare form is a whole path element, the slashed form a prefix for what follows.
     */
    public static final String BASELINE_SEGMENT = "baselines";
    public static final String BASELINE_LOCATION_SEGMENT = "baselines/";
    public static final String QUERY_LOCATION_SEGMENT = "query";
    public static final String REINDEX_SEGMENT = "reindex";
    public static final String REINDEX_LOCATION_SEGMENT = "reindex/";
    public static final String CHANGES_LOCATION_SEGMENT = "changes/";
    public static final String CONFLICT_LOCATION_SEGMENT = "conflict/";
    public static final String ACTIONS_LOCATION = "actions";
    public static final String ACTIONS_LOCATION_SEGMENT = "actions/";
    public static final String TRANSACTIONS_LOCATION_SEGMENT = "transactions/";
    public static final String INDEXING_SEGMENT = "indexing";
    public static final String FEEDS_SEGMENT = "feeds";
    /**
     * Holds the same text as INDEXING_SEGMENT + "/" + FEEDS_SEGMENT + "/", but as a separate
     * literal, so editing either part does not change this value.
     */
    public static final String INDEXING_FEEDS__LOCATION_SEGMENT = "indexing/feeds/";
    public static final String CACHES_LOCATION_SEGMENT = "caches/";
    /**
     * Computed by a method call, so it is not a compile-time constant and is set at class
     * initialisation; it equals 8, and substring(8) of "storage/abc" yields "abc".
     */
    public static final int STORAGE_LOCATION_SEGMENT_LENGTH = STORAGE_LOCATION_SEGMENT.length();
    public static final String ACCOUNT_LOCATION_SEGMENT = "account/";
    // Query Parameter Names
    public static final String REINDEX = "reindex";
    public static final String REQUEST = "request";
    public static final String REVISION = "revision";
    /**
     * Built only from literals, so it stays a compile-time constant with the value "?revision=";
     * its leading "?" fits only as the first query parameter, later ones join with AMPERSAND.
     */
    public static final String REVISION_EQUALS = "?" + REVISION + "=";
    public static final String REVISIONS = "revisions";
    public static final String RESOURCE_MODIFIED_SINCE = "resource-modified-since";
    public static final String INCLUDE_ARCHIVED = "include-archived";
    //// Xpaging support
    public static final String PAGE_SIZE = "size";
    /**
     * PAGE_SIZE above and SIZE further down both hold the text "size", so either refers to the
     * same parameter name.
     */
    public static final String TOKEN = "token";
    public static final String PAGE = "page";
    public static final String CHANGE = "change";
    public static final String FORCE_SEND = "force";
    public static final String RESOURCE = "resource";
    public static final String CONTEXT = "context";
    public static final String ITERATE = "iterate";
    public static final String QUERY = "query";
    public static final String STORAGE_AREAS = "storageAreas";
    public static final String EXCLUDE_ARCHIVED = "exclude-archived";
    /**
     * Same text as CONTENT_TYPE in the property-key group; one string serves as a query parameter
     * and as a property key.
     */
    public static final String FORMAT = "format";
    // namespaces
    public static final String NSPREFIX_DC = "dc";
    /**
     * The Dublin Core terms URI ends in "/" while the RDF and XSD URIs end in "#"; each is passed
     * to Namespace exactly as written.
     */
    public static final String NSURI_DC = "http://purl.org/dc/terms/";
    /**
     * Static fields initialise top to bottom, so this must stay above the DC_* fields that call
     * namespacedName on it; placed below them, class initialisation would hit a null reference and
     * fail with ExceptionInInitializerError.
     */
    public static Namespace NAMESPACE_DC = new Namespace(NSURI_DC, NSPREFIX_DC);

    public static final String NSPREFIX_JAZZ = "jazz";
    public static final String NSURI_JAZZ = "http://galbenia.net/xmlns/foundation/1.0/";
    /**
     * The same ordering rule holds here: every JAZZ_* derived name further down reads this field
     * during class initialisation.
     */
    public static Namespace NAMESPACE_JAZZ = new Namespace(NSURI_JAZZ, NSPREFIX_JAZZ);

    public static final String NSPREFIX_RDF = "rdf";
    public static final String NSURI_RDF = "http://www.w3.org/1999/02/22-rdf-syntax-ns#";
    /**
     * Read by the RDF_* derived names near the end of the namespace groups, so it too must be
     * declared above them.
     */
    public static Namespace NAMESPACE_RDF = new Namespace(NSURI_RDF, NSPREFIX_RDF);

    public static final String NSPREFIX_XSD = "xsd";
    public static final String NSURI_XSD = "http://www.w3.org/2001/XMLSchema#";
    /**
     * No derived name in this class uses the XSD namespace; it is only exposed for other code.
     */
    public static Namespace NAMESPACE_XSD = new Namespace(NSURI_XSD, NSPREFIX_XSD);

    // predicates/keys in the attribute section of the change payload
    public static final String ABOUT = "about";
    public static final String ARCHIVED = "archived";
    public static final String APP_ID = "appId";
    /**
     * The value is "format", not a content-type string; DC_CONTENT_TYPE is built from it.
     */
    public static final String CONTENT_TYPE = "format";
    public static final String CREATED = "created";
    public static final String CREATOR = "creator";
    public static final String ETAG = "etag";
    public static final String IS_PART_OF = "isPartOf";
    public static final String MODIFIED = "modified";
    /**
     * The value is "contributor", and DC_MODIFIED_BY is built from it.
     */
    public static final String MODIFIED_BY = "contributor";
    public static final String RESOURCE_LOCATION = "resourceLocation";
    public static final String RESOURCE_CONTEXT = "resourceContext";
    public static final String RESOURCE_CONTEXT_ID = "resourceContextId";
    public static final String IN_BASELINE = "inBaseline";

    // key/values for the any other attribute in actions
    public static final String ACTION = "Action";
    /**
     * ACTION above holds "Action", the same text as HEADER_ACTION, though one sits among property
     * keys and the other among header names.
     */
    public static final String ANCHOR = "anchor";
    /**
     * Availability values contain a "/" inside the key itself; each one is passed whole to
     * namespacedName to form the matching JAZZ_AVAILABILITY_* name.
     */
    public static final String AVAILABILITY_ABORTED = "availability/aborted";
    public static final String AVAILABILITY_AVAILABLE = "availability/available";
    public static final String AVAILABILITY_SUSPENDED = "availability/suspended";
    public static final String AVAILABILITY_SUSPENDING = "availability/suspending";
    public static final String AVAILABILITY_RESUMING = "availability/resuming";
    /**
     * JAZZ_AVAILABILITY_DISCONNECTED is built from this value, so the derived name and its source
     * use different words.
     */
    public static final String AVAILABILITY_UNCONNECTABLE = "availability/unconnectable";
    public static final String AVAILABILITY_RECOVERING = "availability/recovering";
    public static final String AVAILABILITY_MIGRATION_IN_PROGRESS = "availability/migration_in_progress";
    public static final String BASELINE = "Baseline";
    public static final String CHANGE_UPPERCASE = "Change";
    public static final String CLUSTER_NODE = "clusterNode";
    public static final String COMMIT_STARTED = "commitStarted";
    public static final String CONFIGURATION = "Configuration";
    public static final String CURRENT = "current";
    public static final String CURRENT_ETAG = "currentETag";
    public static final String DEFAULT = "default";
    public static final String DESCRIPTION = "description";
    public static final String HISTORY_MODE = "historyMode";
    public static final String IDENTIFIER = "identifier";
    public static final String INDEX = "index";
    public static final String INDEX_CONFIG_ERROR = "indexConfigError";
    /**
     * This and the other values delimited by "##" are still run through namespacedName below like
     * ordinary keys, so the delimiters end up inside the derived names.
     */
    public static final String INDEX_INFO_TEXT = "##lastProcessedTimestamp##";
    public static final String INDEX_INFO_TRIPLE = "JFS-Triple-Indexer";
    public static final String INDEX_SCOPE = "indexScope";
    public static final String INDEX_SIZE = "indexSize";
    public static final String INDEX_SPECIFICATION = "IndexSpecification";
    public static final String INDEX_SYNTAX_ERROR = "indexSyntaxError";
    public static final String INDEX_VERSION = "indexVersion";
    public static final String INDEX_VERSION_TEXT = "##indexVersion##";
    public static final String INDEXER = "indexer";
    public static final String SYSTEM_INDEXER = "systemIndexer";
    public static final String ISSUED = "issued";
    public static final String LAST_PROCESSED_TIMESTAMP = "lastProcessedTimestamp";
    public static final String LAST_PROCESSED_TIMESTAMP_TEXT = "##lastProcessedTimestampValue##";
    public static final String LAST_PROCESSED_URI = "lastProcessedUri";
    public static final String LAST_PROCESSED_URI_TEXT = "##lastProcessedTimestampUri##";
    public static final String MATCH = "match";
    public static final String NAME = "name";
    public static final String NAMESPACE = "namespace";
    public static final String NEXT_STATE_ID = "nextStateId";
    public static final String OBJECT = "object";
    public static final String OBJECT_TYPE = "objectType";
    public static final String ONLY_FOR_TYPE = "onlyForType";
    public static final String PREDICATE = "predicate";
    public static final String PREVIOUS = "previous";
    /**
     * Shared by JAZZ_PROPERTY and RDF_PROPERTY; the two derived names differ only in the Namespace
     * that builds them.
     */
    public static final String PROPERTY = "Property";
    public static final String PUBLIC_URL = "publicUrl";
    public static final String REINDEX_REQUEST = "ReindexRequest";
    public static final String REFERENCES = "references";
    public static final String REQUIRED = "required";
    public static final String RESOURCE_MODIFIED = "resourceModified";
    public static final String STATUS = "status";
    public static final String STORAGE_AREA = "storageArea";
    public static final String STORAGE_AREA_UPPERCASE = "StorageArea";
    public static final String SOURCE = "source";
    public static final String TARGET = "target";
    public static final String TEXT = "Text";
    public static final String TITLE = "title";
    public static final String TYPE = "type";
    public static final String WEIGHT = "weight";



    // DC - dublin core
    public static final String DC_CONTENT_TYPE = NAMESPACE_DC.namespacedName(CONTENT_TYPE);
    /**
     * Each DC_* name is computed once, at class initialisation, by the unshown namespacedName
     * method; none is a compile-time constant, so callers read it at run time.
     */
    public static final String DC_CREATED = NAMESPACE_DC.namespacedName(CREATED);
    public static final String DC_CREATOR = NAMESPACE_DC.namespacedName(CREATOR);
    public static final String DC_DESCRIPTION = NAMESPACE_DC.namespacedName(DESCRIPTION);
    public static final String DC_IS_PART_OF = NAMESPACE_DC.namespacedName(IS_PART_OF);
    public static final String DC_ISSUED = NAMESPACE_DC.namespacedName(ISSUED);
    public static final String DC_MODIFIED = NAMESPACE_DC.namespacedName(MODIFIED);
    public static final String DC_MODIFIED_BY = NAMESPACE_DC.namespacedName(MODIFIED_BY);
    public static final String DC_REFERENCES = NAMESPACE_DC.namespacedName(REFERENCES);
    public static final String DC_REQUIRED = NAMESPACE_DC.namespacedName(REQUIRED);
    public static final String DC_SOURCE = NAMESPACE_DC.namespacedName(SOURCE);
    public static final String DC_TITLE = NAMESPACE_DC.namespacedName(TITLE);
    // jazz
    public static final String JAZZ_ANCHOR = NAMESPACE_JAZZ.namespacedName(ANCHOR);
    /**
     * Built the same way from NAMESPACE_JAZZ, so these read whatever namespacedName returns for
     * the jazz prefix and URI.
     */
    public static final String JAZZ_APP_ID = NAMESPACE_JAZZ.namespacedName(APP_ID);
    public static final String JAZZ_ARCHIVED = NAMESPACE_JAZZ.namespacedName(ARCHIVED);
    public static final String JAZZ_AVAILABILITY_ABORTED = NAMESPACE_JAZZ.namespacedName(AVAILABILITY_ABORTED);
    public static final String JAZZ_AVAILABILITY_AVAILABLE = NAMESPACE_JAZZ.namespacedName(AVAILABILITY_AVAILABLE);
    public static final String JAZZ_AVAILABILITY_SUSPENDED = NAMESPACE_JAZZ.namespacedName(AVAILABILITY_SUSPENDED);
    public static final String JAZZ_AVAILABILITY_SUSPENDING = NAMESPACE_JAZZ.namespacedName(AVAILABILITY_SUSPENDING);
    public static final String JAZZ_AVAILABILITY_RESUMING = NAMESPACE_JAZZ.namespacedName(AVAILABILITY_RESUMING);
    /**
     * Takes its value from AVAILABILITY_UNCONNECTABLE, not from a constant named for
     * disconnection.
     */
    public static final String JAZZ_AVAILABILITY_DISCONNECTED = NAMESPACE_JAZZ.namespacedName(AVAILABILITY_UNCONNECTABLE);
    public static final String JAZZ_AVAILABILITY_RECOVERING = NAMESPACE_JAZZ.namespacedName(AVAILABILITY_RECOVERING);
    public static final String JAZZ_AVAILABILITY_MIGRATION_IN_PROGRESS = NAMESPACE_JAZZ.namespacedName(AVAILABILITY_MIGRATION_IN_PROGRESS);
    public static final String JAZZ_BASELINE = NAMESPACE_JAZZ.namespacedName(BASELINE);
    public static final String JAZZ_CLUSTER_NODE_SCOPE = NAMESPACE_JAZZ.namespacedName(CLUSTER_NODE);
    public static final String JAZZ_CONFIGURATION = NAMESPACE_JAZZ.namespacedName(CONFIGURATION);
    public static final String JAZZ_DEFAULT = NAMESPACE_JAZZ.namespacedName(DEFAULT);
    public static final String JAZZ_ETAG = NAMESPACE_JAZZ.namespacedName(ETAG);
    /**
     * FRONTSIDE_URL is declared further down; the qualified JFSConstants name avoids the illegal
     * forward-reference error, and because FRONTSIDE_URL is a compile-time constant its value is
     * already set when this line runs.
     */
    public static final String JAZZ_FRONTSIDE_URL = NAMESPACE_JAZZ.namespacedName(JFSConstants.FRONTSIDE_URL);
    public static final String JAZZ_HISTORY_MODE = NAMESPACE_JAZZ.namespacedName(HISTORY_MODE);
    public static final String JAZZ_IN_BASELINE = NAMESPACE_JAZZ.namespacedName(IN_BASELINE);
    public static final String JAZZ_INDEX = NAMESPACE_JAZZ.namespacedName(INDEX);
    public static final String JAZZ_INDEX_CONFIG_ERROR = NAMESPACE_JAZZ.namespacedName(INDEX_CONFIG_ERROR);
    public static final String JAZZ_INDEX_INFO_TEXT = NAMESPACE_JAZZ.namespacedName(INDEX_INFO_TEXT);
    public static final String JAZZ_INDEX_INFO_TRIPLE = NAMESPACE_JAZZ.namespacedName(INDEX_INFO_TRIPLE);
    public static final String JAZZ_INDEX_SCOPE = NAMESPACE_JAZZ.namespacedName(INDEX_SCOPE);
    public static final String JAZZ_INDEX_SIZE = NAMESPACE_JAZZ.namespacedName(INDEX_SIZE);
    public static final String JAZZ_INDEX_SPECIFICATION = NAMESPACE_JAZZ.namespacedName(INDEX_SPECIFICATION);
    public static final String JAZZ_INDEX_SYNTAX_ERROR = NAMESPACE_JAZZ.namespacedName(INDEX_SYNTAX_ERROR);
    public static final String JAZZ_INDEX_VERSION = NAMESPACE_JAZZ.namespacedName(INDEX_VERSION);
    public static final String JAZZ_INDEX_VERSION_TEXT = NAMESPACE_JAZZ.namespacedName(INDEX_VERSION_TEXT);
    public static final String JAZZ_INDEXER = NAMESPACE_JAZZ.namespacedName(INDEXER);
    public static final String JAZZ_SYSTEM_INDEXER = NAMESPACE_JAZZ.namespacedName(SYSTEM_INDEXER);
    public static final String JAZZ_LAST_PROCESSED_TIMESTAMP = NAMESPACE_JAZZ.namespacedName(LAST_PROCESSED_TIMESTAMP);
    public static final String JAZZ_LAST_PROCESSED_TIMESTAMP_TEXT = NAMESPACE_JAZZ.namespacedName(LAST_PROCESSED_TIMESTAMP_TEXT);
    public static final String JAZZ_LAST_PROCESSED_URI = NAMESPACE_JAZZ.namespacedName(LAST_PROCESSED_URI);
    public static final String JAZZ_LAST_PROCESSED_URI_TEXT = NAMESPACE_JAZZ.namespacedName(LAST_PROCESSED_URI_TEXT);
    public static final String JAZZ_MATCH = NAMESPACE_JAZZ.namespacedName(MATCH);
    public static final String JAZZ_NAME = NAMESPACE_JAZZ.namespacedName(NAME);
    public static final String JAZZ_NAMESPACE = NAMESPACE_JAZZ.namespacedName(NAMESPACE);
    public static final String JAZZ_OBJECT = NAMESPACE_JAZZ.namespacedName(OBJECT);
    public static final String JAZZ_OBJECT_TYPE = NAMESPACE_JAZZ.namespacedName(OBJECT_TYPE);
    public static final String JAZZ_ONLY_FOR_TYPE = NAMESPACE_JAZZ.namespacedName(ONLY_FOR_TYPE);
    public static final String JAZZ_PREDICATE = NAMESPACE_JAZZ.namespacedName(PREDICATE);
    public static final String JAZZ_PROPERTY = NAMESPACE_JAZZ.namespacedName(PROPERTY);
    public static final String JAZZ_PUBLIC_URL = NAMESPACE_JAZZ.namespacedName(PUBLIC_URL);
    public static final String JAZZ_REINDEX_REQUEST = NAMESPACE_JAZZ.namespacedName(REINDEX_REQUEST);
    public static final String JAZZ_RESOURCE_CONTEXT = NAMESPACE_JAZZ.namespacedName(RESOURCE_CONTEXT);
    public static final String JAZZ_RESOURCE_CONTEXT_ID = NAMESPACE_JAZZ.namespacedName(RESOURCE_CONTEXT_ID);
    public static final String JAZZ_RESOURCE_LOCATION = NAMESPACE_JAZZ.namespacedName(RESOURCE_LOCATION);
    public static final String JAZZ_STORAGE_AREA = NAMESPACE_JAZZ.namespacedName(STORAGE_AREA);
    public static final String JAZZ_STORAGE_AREA_UPPERCASE = NAMESPACE_JAZZ.namespacedName(STORAGE_AREA_UPPERCASE);
    public static final String JAZZ_TEXT = NAMESPACE_JAZZ.namespacedName(TEXT);
    public static final String JAZZ_WEIGHT = NAMESPACE_JAZZ.namespacedName(WEIGHT);
    // RDF
    public static final String RDF_ABOUT = NAMESPACE_RDF.namespacedName(ABOUT);
    /**
     * RDF_PROPERTY and JAZZ_PROPERTY come from the same key, so only the namespace tells them
     * apart.
     */
    public static final String RDF_PROPERTY = NAMESPACE_RDF.namespacedName(PROPERTY);
    public static final String RDF_TYPE = NAMESPACE_RDF.namespacedName(TYPE);

    /**
     * Ends in ".", so appending a verb gives a dotted identifier, e.g. IDENTIFIER_JFS + "Create"
     * for ACTION_CREATE.
     */
    public static final String IDENTIFIER_JFS = "com.ibm.team.jfs.storage-changes.";
    public static final String ACTION_CREATE = IDENTIFIER_JFS + "Create";
    public static final String ACTION_UPDATE = IDENTIFIER_JFS + "Update";
    public static final String ACTION_DELETE = IDENTIFIER_JFS + "Delete";

    /**
     * Same value, 100, as PAGE_SIZE_DEFAULT further down; the two are separate constants and can
     * drift apart if only one is edited.
     */
    public static final int DEFAULT_SEARCH_PAGE_SIZE = 100;

    /**
     * The codes are strings, not ints, so they compare as text with equals; they run in sequence
     * from "10000" to "10004".
     */
    public static final String NOT_A_MEMBER_CODE = "10000";
    public static final String MISSING_PERMISSION_CODE = "10001";
    public static final String MISSING_LICENSE_CODE = "10002";
    public static final String UNKNOWN_USER_CODE = "10003";
    public static final String NOT_AN_ADMIN_CODE = "10004";

    // Common Characters
    public static final String SLASH = "/";
    public static final String HASH = "#";
    public static final String SPACE = " ";
    public static final String EMPTY = "";
    public static final String PLUS = "+";
    public static final String EQUALS = "=";
    public static final String STAR = "*";
    public static final String QUESTION = "?";
    public static final String COLON = ":";
    public static final String UNDERSCORE = "_";
    public static final String AMPERSAND = "&";
    public static final String PERIOD = ".";
    public static final String PERCENT = "%";
    public static final String MINUS = "-";
    public static final String COMMA = ",";
    public static final String AT = "@";
    public static final String SEMICOLON = ";";
    /**
     * The XML entity for "&", needed wherever a literal ampersand goes into XML text or attribute
     * values.
     */
    public static final String ESCAPED_AMP = "&amp;";
    /**
     * Percent-encoded forms of "#", space and "+"; a raw "+" in a query string is commonly decoded
     * as a space, so a literal plus travels as "%2B".
     */
    public static final String URL_ENCODED_HASH = "%23";
    public static final String URL_ENCODED_SPACE = "%20";
    public static final String URL_ENCODED_PLUS = "%2B";

    // XML Constants
    public static final String SELF = "self";
    /**
     * Atom link relation values, written into the "rel" attribute named by REL on a "link"
     * element.
     */
    public static final String ALTERNATE = "alternate";
    public static final String EDIT = "edit";
    public static final String EDIT_MEDIA = "edit-media";
    public static final String AUTHOR = "author";
    public static final String LINK = "link";
    public static final String REL = "rel";
    public static final String ID = "id";
    public static final String UPDATED = "updated";
    public static final String HREF = "href";
    // TAGs
    public static final String XML_PREAMBLE = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n";
    /**
     * Start tags carry a two-space indent and end tags a newline, so TAG_TITLE_START + "T" +
     * TAG_TITLE_END gives "  <title>T</title>\n"; the content itself is not escaped by these
     * pieces.
     */
    public static final String TAG_TITLE_START = "  <title>";
    public static final String TAG_TITLE_END = "</title>\n";
    public static final String TAG_ID_START = "  <id>";
    public static final String TAG_ID_END = "</id>\n";
    public static final String TAG_UPDATED_START = "  <updated>";
    public static final String TAG_UPDATED_END = "</updated>\n";
    /**
     * Has no indent, unlike the child-element start tags, so it lines up with an unindented entry
     * start.
     */
    public static final String TAG_ENTRY_END = "</entry>\n";
    // regular extensions
    public static final String FRONTSIDE_URL = "frontsideURL";
    /**
     * Built from FRONTSIDE_URL as "<frontsideURL>" and "</frontsideURL>", with neither the indent
     * nor the newline the title, id and updated tags carry.
     */
    public static final String TAG_FRONTSIDE_URL_START = "<" + FRONTSIDE_URL + ">";
    public static final String TAG_FRONTSIDE_URL_END = "</" + FRONTSIDE_URL + ">";

    /**
     * Fixed message text, not a status code.
     */
    public static final String RETRY_SUCCEEDED = "Retry succeeded.";

    /**
     * Two names for one boolean flag: true selects GET and false selects HEAD.
     */
    public static final boolean DO_GET = true;
    public static final boolean DO_HEAD = false;

    /**
     * The negative -1 cannot equal PAGE_SIZE_MAX (512) or PAGE_SIZE_DEFAULT (100), so it stands
     * apart from any positive size.
     */
    public static final int PAGE_SIZE_UNLIMITED = -1;
    public static final int PAGE_SIZE_MAX = 512;
    public static final int PAGE_SIZE_DEFAULT = 100;
    public static final String SIZE = "size";

    /**
     * Kept as strings, so they compare as text with equals rather than numerically.
     */
    public final static String REPOSITORY_NAMESPACE_MODEL_20 = "15";
    public final static String REPOSITORY_NAMESPACE_MODEL_30 = "23";

    /**
     * Has zero elements, so nothing can be stored in it and one instance can be shared by every
     * caller.
     */
    public static final String[] EMPTY_STRING_ARRAY = new String[0];

    /**
     * A compile-time constant false, so code that tests it is compiled against that value and
     * needs recompiling after a change.
     */
    public static final boolean STORE_PAGES_IN_DB = false;
    public static final String INTERNAL_CONSUMER = "internal_consumer";
    public static final String REMEMBER_CONSUMER = "remember_consumer";

    /**
     * Contains a space, so it needs encoding if placed in a URL.
     */
    public static final String HISTORY_DELETED = "HISTORY DELETED";
    /**
     * Equals 1024 × 1024; it is a long, so comparisons against long sizes need no widening.
     */
    public static final long UPDATING_PROGRESS_SIZE_LIMIT = 1048576;
    /**
     * Starts with "_", so appending it to a name gives, e.g., "x_totalSize".
     */
    public static final String TOTAL_SIZE_SUFFIX = "_totalSize";

    //
    // Indexer related values
    //
    public static final String RDF_INDEX_LOCATION_NAME = "jfs-rdfindex";
    /**
     * The four location names are listed in INDEX_LOCATION_NAMES in the order declared here.
     */
    public static final String RDF_HISTORY_LOCATION_NAME = "jfs-rdfhistory";
    public static final String LUCENE_INDEX_LOCATION_NAME = "jfs-textindex";
    public static final String LUCENE_HISTORY_LOCATION_NAME = "jfs-texthistory";
    /**
     * Type codes stored in INDEX_TYPES: 0 for triple indexes and 1 for text indexes.
     */
    public static final int INDEX_TYPE_TRIPLE = 0;
    public static final int INDEX_TYPE_TEXT = 1;
    /**
     * INDEX_LOCATION_NAMES, INDEX_TYPES and HISTORY_INDEX are parallel arrays of length 4, where
     * position i describes one location; position 2 is "jfs-textindex" with type 1 and no history.
     * Adding or reordering an entry means changing all three arrays together.
     */
    public static final String[] INDEX_LOCATION_NAMES = new String[] {
        RDF_INDEX_LOCATION_NAME,
        RDF_HISTORY_LOCATION_NAME,
        LUCENE_INDEX_LOCATION_NAME,
        LUCENE_HISTORY_LOCATION_NAME
    };
    /**
     * Reading by position matches the name array: positions 0 and 1 are triple indexes, positions
     * 2 and 3 are text indexes.
     */
    public static final int[] INDEX_TYPES = new int[] {
        INDEX_TYPE_TRIPLE,
        INDEX_TYPE_TRIPLE,
        INDEX_TYPE_TEXT,
        INDEX_TYPE_TEXT
    };
    /**
     * Marks the history locations: true only at positions 1 and 3, which match "jfs-rdfhistory"
     * and "jfs-texthistory".
     */
    public static final boolean[] HISTORY_INDEX = new boolean[] {
        false,
        true,
        false,
        true
    };
    /**
     * The value repeats the constant's own name.
     */
    public static final String RESOURCE_TO_IGNORE = "RESOURCE_TO_IGNORE";
    
    /**
     * Each producer used for the migration cleanup should use
     * this suffix to make sure they can be correctly identified.
     */
    public final static String LOGGER_MIGRATION_CLEANUP_SUFFFIX = ".migration.cleanup";
    /**
     * Label strings; the facet label itself states that times are in milliseconds.
     */
    public static final String JAVA_APIS_GROUP = "JFS Java APIs";
    public static final String JAVA_APIS_FACET_TIME = "Elapsed time (in ms)";
}
